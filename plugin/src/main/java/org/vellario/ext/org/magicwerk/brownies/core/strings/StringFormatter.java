package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Formats strings where each "{}" is replaced by the next argument, e.g. format("{} of {}", 1, 2) gives "1 of 2".
 */
public class StringFormatter {

	public static String format(String pattern, Object... args) {
		StringBuilder buf = new StringBuilder();
		int start = 0;
		for (Object arg : args) {
			int pos = pattern.indexOf("{}", start);
			if (pos == -1) {
				break;
			}
			buf.append(pattern, start, pos).append(arg);
			start = pos + 2;
		}
		return buf.append(pattern.substring(start)).toString();
	}
}
