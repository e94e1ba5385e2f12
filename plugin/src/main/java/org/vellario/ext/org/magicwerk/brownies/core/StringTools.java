package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Collection;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Operations on strings.
 */
public class StringTools {

	/**
	 * Returns the character at the index, or '\uffff' if the index is outside the string.
	 */
	public static char charAt(String str, int index) {
		return (index >= 0 && index < str.length()) ? str.charAt(index) : '\uffff';
	}

	/**
	 * Returns the substring from start to end, both limited to the string, e.g. "bc" for ("abc", 1, 5).
	 */
	public static String substring(String str, int start, int end) {
		int len = str.length();
		int s = Math.max(0, Math.min(start, len));
		int e = Math.max(s, Math.min(end, len));
		return str.substring(s, e);
	}

	/**
	 * Returns the string repeated count times, separated by the separator.
	 */
	public static String repeat(String str, int count, String separator) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * Returns the string forms of the elements concatenated without separator.
	 */
	public static String join(Collection<?> elems) {
		StringBuilder buf = new StringBuilder();
		for (Object elem : elems) {
			buf.append(elem);
		}
		return buf.toString();
	}

	/**
	 * Joins the strings with the separator, e.g. "a b" for (" ", "a", "b").
	 */
	public static String join(String separator, String... strs) {
		return String.join(separator, strs);
	}

	/**
	 * Removes the tail from the string, which must end with it.
	 */
	public static String removeTail(String str, String tail) {
		CheckTools.check(str.endsWith(tail), "String '{}' does not end with '{}'", str, tail);
		return str.substring(0, str.length() - tail.length());
	}

	/**
	 * Removes the tail from the string if it ends with it, otherwise returns the string unchanged.
	 */
	public static String removeTailIf(String str, String tail) {
		return str.endsWith(tail) ? str.substring(0, str.length() - tail.length()) : str;
	}

	/**
	 * Removes the head from the string if it starts with it, otherwise returns the string unchanged.
	 */
	public static String removeHeadIf(String str, String head) {
		return str.startsWith(head) ? str.substring(head.length()) : str;
	}

	/**
	 * Returns true if the string is null or empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Joins the string forms of the elements with the separator, e.g. "a,b" for (["a", "b"], ",").
	 */
	public static String join(Collection<?> elems, String separator) {
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (Object elem : elems) {
			if (!first) {
				buf.append(separator);
			}
			buf.append(elem);
			first = false;
		}
		return buf.toString();
	}

	/**
	 * Splits the string at each separator, e.g. ["a", "", "b"] for ("a,,b", ','). An empty string gives one empty part.
	 */
	public static IList<String> split(String str, char separator) {
		IList<String> parts = GapList.create();
		int start = 0;
		for (int pos; (pos = str.indexOf(separator, start)) != -1; start = pos + 1) {
			parts.add(str.substring(start, pos));
		}
		parts.add(str.substring(start));
		return parts;
	}

	/**
	 * Removes head and tail from the string, which must start and end with them, e.g. "a,b" for ("(a,b)", "(", ")").
	 */
	public static String removeHeadTail(String str, String head, String tail) {
		CheckTools.check(str.startsWith(head) && str.length() >= head.length() + tail.length(), "String '{}' does not start with '{}'", str, head);
		return removeTail(str.substring(head.length()), tail);
	}

	/**
	 * Returns true if the string contains the part, false for a null string.
	 */
	public static boolean contains(String str, String part) {
		return str != null && str.contains(part);
	}
}
