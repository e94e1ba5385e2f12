package org.vellario.ext.org.magicwerk.brownies.core.function;

/**
 * Converter for values of type T, handed to the widgets which show such values as text.
 *
 * @param <T> type of values
 */
public interface IConverter<T> {

	/**
	 * Format value as string.
	 *
	 * @param value value, may be null
	 * @return string, "" for null
	 */
	String format(T value);

	/**
	 * Parse value from string.
	 *
	 * @param str string
	 * @return value, null for an empty string
	 * @throws IllegalArgumentException if the string is not valid
	 */
	T parse(String str);
}
