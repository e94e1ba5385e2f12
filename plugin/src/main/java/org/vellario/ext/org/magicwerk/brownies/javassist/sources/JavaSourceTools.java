package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

/**
 * Helpers for Java source text.
 */
public class JavaSourceTools {

	/**
	 * Remove line comments ("// ...", the line end is kept) and block comments ("/* ... *&#47;") from source.
	 * Comment characters inside string and character literals are kept.
	 */
	public static String removeComments(String src) {
		StringBuilder buf = new StringBuilder(src.length());
		int len = src.length();
		int i = 0;
		while (i < len) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				// Copy literal up to its closing quote, skipping escaped characters
				int end = i + 1;
				while (end < len && src.charAt(end) != c) {
					end += (src.charAt(end) == '\\') ? 2 : 1;
				}
				end = Math.min(end + 1, len);
				buf.append(src, i, end);
				i = end;
			} else if (c == '/' && i + 1 < len && src.charAt(i + 1) == '/') {
				while (i < len && src.charAt(i) != '\n' && src.charAt(i) != '\r') {
					i++;
				}
			} else if (c == '/' && i + 1 < len && src.charAt(i + 1) == '*') {
				int end = src.indexOf("*/", i + 2);
				i = (end == -1) ? len : end + 2;
			} else {
				buf.append(c);
				i++;
			}
		}
		return buf.toString();
	}
}
