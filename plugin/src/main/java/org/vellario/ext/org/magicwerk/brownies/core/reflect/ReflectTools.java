package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Helpers for Java reflection.<br>
 * The "any" methods find members of any access level, declared in the class or one of its superclasses, and
 * make them accessible.
 */
public class ReflectTools {

	static final Map<String, Class<?>> PRIMITIVE_CLASSES = Map.of("boolean", boolean.class, "byte", byte.class, "char",
			char.class, "short", short.class, "int", int.class, "long", long.class, "float", float.class, "double",
			double.class, "void", void.class);

	/**
	 * Return name of class: the binary name for classes (e.g. "a.Foo$Bar") and the component name followed by
	 * "[]" for arrays (e.g. "int[]").
	 */
	public static String getName(Class<?> clazz) {
		if (clazz.isArray()) {
			return getName(clazz.getComponentType()) + "[]";
		}
		return clazz.getName();
	}

	/**
	 * Returns the class name without package. Unlike {@link Class#getSimpleName()}, nested and
	 * anonymous classes keep the names of their enclosing classes (e.g. "Outer$1").
	 */
	public static String getSimpleName(Class<?> clazz) {
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Return class for name as returned by {@link #getName}, including primitive and array types.
	 *
	 * @throws WrapperException if the class cannot be found
	 */
	public static Class<?> getClass(String name) {
		if (ClassTools.isArrayClass(name)) {
			Class<?> c = getClass(name.substring(0, name.length() - 2));
			return Array.newInstance(c, 0).getClass();
		}
		Class<?> c = PRIMITIVE_CLASSES.get(name);
		if (c != null) {
			return c;
		}
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return Class.forName(name, false, (cl != null) ? cl : ReflectTools.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return qualified name of a class in package java.lang given by its simple name (e.g. "java.lang.Object" for
	 * "Object"), null if there is no such class.
	 */
	public static String getJavaLangName(String name) {
		try {
			return Class.forName("java.lang." + name).getName();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Create instance using the constructor without parameters.
	 */
	public static <T> T create(Class<T> clazz) {
		try {
			Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Copy the values of all non-static fields declared in the class of src and its superclasses from src to
	 * dst.
	 */
	public static <T> void copy(T src, T dst) {
		try {
			for (Class<?> c = src.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(dst, f.get(src));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return field with given name, null if there is none.
	 */
	public static Field getAnyField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Set value of a static field.
	 */
	public static void setAnyBeanValue(Class<?> clazz, String name, Object value) {
		Field f = getAnyField(clazz, name);
		if (f == null) {
			throw new IllegalArgumentException("Field not found: " + name);
		}
		try {
			f.set(null, value);
		} catch (IllegalAccessException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return all methods and constructors declared in the class and its superclasses.
	 */
	public static IList<Executable> getAnyMethods(Class<?> clazz) {
		IList<Executable> methods = GapList.create();
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			methods.addAll(Arrays.asList(c.getDeclaredMethods()));
			methods.addAll(Arrays.asList(c.getDeclaredConstructors()));
		}
		for (Executable e : methods) {
			// Members of JDK classes such as Object.finalize() cannot be made accessible and stay as they are
			e.trySetAccessible();
		}
		return methods;
	}

	/**
	 * Return first method with given name, searching the class before its superclasses, null if there is none.
	 */
	public static Executable getAnyMethod(Class<?> clazz, String name) {
		return getAnyMethodByName(clazz, name);
	}

	/**
	 * Return first method with given name, searching the class before its superclasses, null if there is none.
	 */
	public static Executable getAnyMethodByName(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Return method with given name and parameter types, null if there is none.
	 * A constructor is found by the name of its class without package (e.g. "Bar" or "Foo$Bar").
	 */
	public static Executable getAnyMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			boolean ctor = name.equals(getSimpleName(c)) || name.equals(ClassTools.getClassSimpleName(c.getName()));
			Executable[] es = ctor ? c.getDeclaredConstructors() : c.getDeclaredMethods();
			for (Executable e : es) {
				if (e.getName().equals(name) || e instanceof Constructor) {
					if (Arrays.equals(e.getParameterTypes(), parameterTypes)) {
						e.setAccessible(true);
						return e;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Invoke method on target (null for static methods) or call constructor (target is ignored).
	 * An exception thrown by the method is rethrown if unchecked, else wrapped in a {@link WrapperException}.
	 *
	 * @return result of method
	 */
	public static Object invokeMethod(Executable method, Object target, Object... args) {
		try {
			method.setAccessible(true);
			if (method instanceof Constructor) {
				return ((Constructor<?>) method).newInstance(args);
			} else {
				return ((Method) method).invoke(target, args);
			}
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else if (t instanceof Error) {
				throw (Error) t;
			}
			throw new WrapperException(t);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}
}
