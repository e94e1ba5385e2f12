package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Helper methods for objects.
 */
public class ObjectTools {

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
}
