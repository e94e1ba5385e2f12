package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

import org.vellario.ext.org.magicwerk.brownies.collections.primitive.IntGapList;

/**
 * Expands tabulators to the next tab stop.
 */
public class TextTabs {

	/**
	 * Expand tabs with spaces, tab stops lie at multiples of tabStep.
	 *
	 * @param text text
	 * @param tabStep distance of tab stops
	 * @return text without tabs
	 */
	public static String normalizeTabs(String text, int tabStep) {
		return normalizeTabs(text, tabStep, ' ', 0);
	}

	/**
	 * Expand tabs to the next tab stop. The first character of each expansion is tabChar, the others are spaces.
	 *
	 * @param text text
	 * @param tabStep distance of tab stops
	 * @param tabChar character shown where the tab was
	 * @param column column of the first character of text
	 * @return text without tabs
	 */
	public static String normalizeTabs(String text, int tabStep, char tabChar, int column) {
		if (text.indexOf('\t') == -1) {
			return text;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\t') {
				int len = tabStep - (column + buf.length()) % tabStep;
				buf.append(tabChar);
				for (int j = 1; j < len; j++) {
					buf.append(' ');
				}
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Return where the tabs of the text lie before and after expansion: for each tab a pair with its index in text
	 * and the index which the character following it has in the expanded text. For "a\tb" with tab step 4, this
	 * is [1, 4].
	 *
	 * @param text text
	 * @param tabStep distance of tab stops
	 * @return pairs of offsets, null if text has no tabs
	 */
	public static IntGapList getNormalizedTabsOffsets(String text, int tabStep) {
		IntGapList offsets = null;
		int col = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\t') {
				col += tabStep - col % tabStep;
				if (offsets == null) {
					offsets = new IntGapList();
				}
				offsets.add(i);
				offsets.add(col);
			} else {
				col++;
			}
		}
		return offsets;
	}
}
