package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

import java.util.List;
import java.util.function.Predicate;
import java.util.ArrayList;

/**
 * Functions for text made of lines.
 */
public class TextTools {

	/**
	 * Removes a line end ("\n", "\r\n" or "\r") at the end of the text.
	 */
	public static String removeEol(String text) {
		if (text.endsWith("\r\n")) {
			return text.substring(0, text.length() - 2);
		} else if (text.endsWith("\n") || text.endsWith("\r")) {
			return text.substring(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * Returns the line with the index (without line end), or null if the text has not as many lines.
	 * Blank lines are only counted if countBlankLines is true, e.g. the first line which is not blank is
	 * returned for index 0 and false.
	 */
	public static String getLine(String text, int index, boolean countBlankLines) {
		int i = 0;
		for (String line : text.split("\r\n|\n|\r", -1)) {
			if (countBlankLines || !isBlank(line)) {
				if (i == index) {
					return line;
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Returns the number of lines which match the predicate.
	 */
	public static int getNumLines(String text, Predicate<String> predicate) {
		return (int) text.lines().filter(predicate).count();
	}

	/**
	 * Returns true if the text is null or has only whitespace characters.
	 */
	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}

	/**
	 * Joins the lines to one text, separated by "\n".
	 */
	public static String joinLines(List<String> lines) {
		return String.join("\n", lines);
	}

	/**
	 * Replace all line endings ("\r\n", "\r" or "\n") by the given one.
	 *
	 * @param text text
	 * @param eol line ending to use
	 * @return normalized text
	 */
	public static String normalizeEol(String text, String eol) {
		return text.replaceAll("\r\n|\r|\n", eol);
	}

	/**
	 * Split text into lines. Line endings are not part of the lines. A text ending with a line ending has no
	 * empty last line, so "a\nb\n" gives [a, b].
	 *
	 * @param text text
	 * @return lines
	 */
	public static List<String> splitLines(String text) {
		List<String> lines = new ArrayList<>();
		for (String line : normalizeEol(text, "\n").split("\n", -1)) {
			lines.add(line);
		}
		if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
			lines.remove(lines.size() - 1);
		}
		return lines;
	}
}
