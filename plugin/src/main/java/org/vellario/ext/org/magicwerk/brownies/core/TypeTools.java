package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tools for formatting values of simple types.
 */
public class TypeTools {

	/**
	 * Format integer in decimal without grouping, e.g. "1234" or "-5".
	 *
	 * @param value value
	 * @return formatted value
	 */
	public static String formatInt(int value) {
		return Integer.toString(value);
	}
}
