package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Collection;

/**
 * Tools for printing objects.
 */
public class PrintTools {

	/**
	 * Print object to a string. The elements of a collection are printed one per line.
	 *
	 * @param obj object to print
	 * @return printed object
	 */
	public static String printToString(Object obj) {
		if (!(obj instanceof Collection)) {
			return String.valueOf(obj);
		}
		StringBuilder buf = new StringBuilder("[");
		for (Object elem : (Collection<?>) obj) {
			buf.append("\n  ").append(elem);
		}
		return buf.append(buf.length() > 1 ? "\n]" : "]").toString();
	}

	/**
	 * Print object to a string (by its toString()).
	 *
	 * @param obj object to print
	 * @param nullStr string returned for null
	 * @return printed object
	 */
	public static String toString(Object obj, String nullStr) {
		return (obj != null) ? obj.toString() : nullStr;
	}
}
