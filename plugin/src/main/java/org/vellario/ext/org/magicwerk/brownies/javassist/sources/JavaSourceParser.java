package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

/**
 * Reads parts of Java source text without parsing it completely.
 */
public class JavaSourceParser {

	/**
	 * Return the value of an annotation as written in source, e.g. "{\"a\", \"b\"}" for source
	 * "({\"a\", \"b\"}) int x;" following the annotation name.
	 *
	 * @param src source text following the annotation name
	 * @return text between the parentheses following the annotation name, null if the annotation has no value
	 */
	public static String getAnnotationValue(String src) {
		int i = 0;
		int len = src.length();
		while (i < len && Character.isWhitespace(src.charAt(i))) {
			i++;
		}
		if (i == len || src.charAt(i) != '(') {
			return null;
		}
		int start = i + 1;
		int depth = 0;
		for (i = start; i < len; i++) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				// Skip literal, parentheses inside do not count
				for (i++; i < len && src.charAt(i) != c; i++) {
					if (src.charAt(i) == '\\') {
						i++;
					}
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (depth == 0) {
					return src.substring(start, i).trim();
				}
				depth--;
			}
		}
		return null;
	}
}
