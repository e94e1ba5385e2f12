package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Arrays;
import java.util.Objects;

/**
 * Functions for objects which handle null.
 */
public class ObjectTools {

	/** @return true if both objects are null or equal */
	public static boolean equals(Object obj1, Object obj2) {
		return Objects.equals(obj1, obj2);
	}

	/** @return hash code computed from all objects (null allowed) */
	public static int hashCode(Object... objs) {
		return Arrays.hashCode(objs);
	}

	/**
	 * Implements equals by comparing fields.
	 * Example: equalsObjects(this, that, this.a, that.a, this.b, that.b)
	 *
	 * @param obj1   first object
	 * @param obj2   second object
	 * @param fields pairs of fields, the first of each pair from obj1, the second from obj2
	 * @return true if both objects are the same or if all pairs of fields are equal
	 */
	public static boolean equalsObjects(Object obj1, Object obj2, Object... fields) {
		if (obj1 == obj2) {
			return true;
		}
		if (obj1 == null || obj2 == null || obj1.getClass() != obj2.getClass()) {
			return false;
		}
		for (int i = 0; i < fields.length; i += 2) {
			if (!Objects.equals(fields[i], fields[i + 1])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return obj cast to clazz if it is an instance of clazz, else null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T castOr(Object obj, Class<T> clazz) {
		return clazz.isInstance(obj) ? (T) obj : null;
	}

	/**
	 * Compare pairs of fields, e.g. compareFields(a.x, b.x, a.y, b.y). The first pair which differs decides.
	 * Null is less than any other value.
	 *
	 * @param fields pairs of comparable fields
	 * @return comparison result of first differing pair, 0 if all pairs are equal
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareFields(Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			Comparable c1 = (Comparable) fields[i];
			Object c2 = fields[i + 1];
			int cmp;
			if (c1 == null || c2 == null) {
				cmp = (c1 == null ? 0 : 1) - (c2 == null ? 0 : 1);
			} else {
				cmp = c1.compareTo(c2);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/**
	 * Returns true if the object is null or an instance of the class.
	 */
	public static boolean isInstanceOrNull(Object obj, Class<?> clazz) {
		return obj == null || clazz.isInstance(obj);
	}

	/**
	 * Returns the class of the object, null for null.
	 */
	public static Class<?> getClass(Object obj) {
		return (obj == null) ? null : obj.getClass();
	}

	/**
	 * Returns the string form of the object, "null" for null.
	 */
	public static String toString(Object obj) {
		return String.valueOf(obj);
	}

	/**
	 * Returns the string form of the object, nullStr for null.
	 */
	public static String toString(Object obj, String nullStr) {
		return (obj == null) ? nullStr : obj.toString();
	}
}
