package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Formatting and parsing of values.
 */
public class TypeTools {

	/**
	 * Formats a value as text: null as "null", other values by their toString.
	 */
	public static String format(Object value) {
		return String.valueOf(value);
	}

	/**
	 * @return the parsed value, null if str is not a valid long
	 */
	public static Long parseLongIf(String str) {
		try {
			return Long.valueOf(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the parsed value, null if str is not a valid double
	 */
	public static Double parseDoubleIf(String str) {
		try {
			return Double.valueOf(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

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
