package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.util.Set;

/**
 * Functions for kinds of types.
 */
public class ReflectTypes {

	static final Set<Class<?>> VALUE_CLASSES = Set.of(boolean.class, byte.class, short.class, int.class, long.class,
			float.class, double.class, char.class, Boolean.class, Byte.class, Short.class, Integer.class, Long.class,
			Float.class, Double.class, Character.class);

	/**
	 * @return true if clazz is a primitive type or the wrapper class of one
	 */
	public static boolean isValue(Class<?> clazz) {
		return VALUE_CLASSES.contains(clazz);
	}
}
