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

	static final Set<String> PRIMITIVE_CLASSES = Set.of("boolean", "byte", "char", "short", "int", "long", "float", "double",
			"void");

	/**
	 * @return true for the names of the primitive types including void, e.g. "int"
	 */
	public static boolean isPrimitiveClass(String className) {
		return PRIMITIVE_CLASSES.contains(className);
	}

	/**
	 * @return true for the names of the classes whose values can be compile-time constants: primitive types
	 *         (without void), their wrapper classes and String
	 */
	public static boolean isConstantClass(String className) {
		return "java.lang.String".equals(className) || VALUE_CLASSES.stream().anyMatch(c -> c.getName().equals(className));
	}
}
