package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

/**
 * Tools for formatting.
 */
public class FormatterTools {

	/**
	 * Return length of the decimal form of an integer, e.g. 3 for 100 and 2 for -5.
	 *
	 * @param value value
	 * @return number of characters
	 */
	public static int getLengthInt(int value) {
		return Integer.toString(value).length();
	}
}
