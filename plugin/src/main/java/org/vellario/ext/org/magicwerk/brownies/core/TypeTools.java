package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Helper methods for formatting and parsing values of basic types.
 */
public class TypeTools {

	/** Formats int value as decimal string */
	public static String format(int val) {
		return Integer.toString(val);
	}
}
