package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Modifier;

/**
 * Checks of modifiers as stored in class files and returned by {@link Modifier}, javassist and JavaParser
 * translations.
 */
public class ReflectModifier {

	static final int SYNTHETIC = 0x1000;
	static final int ENUM = 0x4000;
	static final int MODULE = 0x8000;

	public static boolean isPublic(int modifiers) {
		return Modifier.isPublic(modifiers);
	}

	public static boolean isProtected(int modifiers) {
		return Modifier.isProtected(modifiers);
	}

	public static boolean isPrivate(int modifiers) {
		return Modifier.isPrivate(modifiers);
	}

	/**
	 * Return true if neither public, protected nor private is set, i.e. package access.
	 */
	public static boolean isPackaged(int modifiers) {
		return (modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE)) == 0;
	}

	public static boolean isStatic(int modifiers) {
		return Modifier.isStatic(modifiers);
	}

	public static boolean isAbstract(int modifiers) {
		return Modifier.isAbstract(modifiers);
	}

	public static boolean isFinal(int modifiers) {
		return Modifier.isFinal(modifiers);
	}

	public static boolean isSynchronized(int modifiers) {
		return Modifier.isSynchronized(modifiers);
	}

	public static boolean isVolatile(int modifiers) {
		return Modifier.isVolatile(modifiers);
	}

	public static boolean isTransient(int modifiers) {
		return Modifier.isTransient(modifiers);
	}

	public static boolean isSynthetic(int modifiers) {
		return (modifiers & SYNTHETIC) != 0;
	}

	public static boolean isEnum(int modifiers) {
		return (modifiers & ENUM) != 0;
	}

	/**
	 * Return true for the flag ACC_MODULE of a class file holding a module declaration.
	 */
	public static boolean isModule(int modifiers) {
		return (modifiers & MODULE) != 0;
	}
}
