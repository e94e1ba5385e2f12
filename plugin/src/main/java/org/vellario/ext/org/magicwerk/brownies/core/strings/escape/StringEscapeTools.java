package org.vellario.ext.org.magicwerk.brownies.core.strings.escape;

import org.vellario.ext.org.apache.commons.text.StringEscapeUtils;

/**
 * Escaping and unescaping of strings.
 */
public class StringEscapeTools {

	/**
	 * Replaces the Java escape sequences (e.g. \n, \", \\, \u0041) by the characters they stand for.
	 */
	public static String unescapeJava(String str) {
		return StringEscapeUtils.unescapeJava(str);
	}
}
