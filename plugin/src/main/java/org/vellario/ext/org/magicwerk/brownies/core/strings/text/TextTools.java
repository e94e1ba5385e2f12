package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

import java.util.List;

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
	 * Joins the lines to one text, separated by "\n".
	 */
	public static String joinLines(List<String> lines) {
		return String.join("\n", lines);
	}
}
