package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Helper functions for strings.
 */
public class StringTools {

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
}
