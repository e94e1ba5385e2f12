package org.vellario.ext.org.magicwerk.brownies.core;

import java.lang.reflect.Array;

/**
 * Handling of arrays.
 */
public class ArrayTools {

	/**
	 * Convert array to an array of given element type if all elements are instances of it.
	 *
	 * @return array of given type holding the same elements, null if an element is not an instance of it
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] convertIf(Object[] values, Class<T> type) {
		T[] array = (T[]) Array.newInstance(type, values.length);
		for (int i = 0; i < values.length; i++) {
			if (!type.isInstance(values[i])) {
				return null;
			}
			array[i] = (T) values[i];
		}
		return array;
	}
}
