package org.vellario.ext.org.magicwerk.brownies.core.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Operations with regular expressions.
 */
public class RegexTools {

	/**
	 * Returns true if the pattern matches the whole text.
	 */
	public static boolean matches(Pattern pattern, String text) {
		return pattern.matcher(text).matches();
	}

	/**
	 * Returns true if the pattern matches somewhere in the text.
	 */
	public static boolean find(Pattern pattern, String text) {
		return pattern.matcher(text).find();
	}

	/**
	 * Returns the index after the first match of the pattern in the text, or -1 if there is none.
	 */
	public static int endIndexOf(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		return matcher.find() ? matcher.end() : -1;
	}

	/**
	 * Splits the text at each match of the pattern. Empty pieces are kept, so n matches give n+1 pieces.
	 */
	public static IList<String> split(String text, Pattern pattern) {
		IList<String> pieces = GapList.create();
		for (String piece : pattern.split(text, -1)) {
			pieces.add(piece);
		}
		return pieces;
	}
}
