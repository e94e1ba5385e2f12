package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Helper methods for reflection.
 */
public class ReflectTools {

	/**
	 * Returns the class name without package. Unlike {@link Class#getSimpleName()}, nested and
	 * anonymous classes keep the names of their enclosing classes (e.g. "Outer$1").
	 */
	public static String getSimpleName(Class<?> clazz) {
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
