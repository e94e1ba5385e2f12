package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Helper functions for class names.<br>
 * Names are dotted, e.g. "a.b.Foo". Nested classes are separated by dollar, e.g. "a.b.Foo$Bar", and arrays
 * end with "[]", e.g. "a.b.Foo[]". A name without parent has the parent name null.
 */
public class ClassTools {

	/**
	 * Returns the part before the last dot, e.g. "a.b" for "a.b.Foo", or null if there is no dot.
	 */
	public static String getParentNameByDot(String name) {
		int pos = name.lastIndexOf('.');
		return (pos == -1) ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part after the last dot, e.g. "Foo" for "a.b.Foo", or the name itself if there is no dot.
	 */
	public static String getLocalNameByDot(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Joins parent and local name with a dot, e.g. "a.b.Foo". A null or empty parent gives the local name.
	 */
	public static String getFullNameByDot(String parentName, String localName) {
		return isEmpty(parentName) ? localName : parentName + "." + localName;
	}

	/**
	 * Returns the part before the last dollar, e.g. "a.Foo" for "a.Foo$Bar", or null if there is no dollar.
	 */
	public static String getParentNameByDollar(String name) {
		int pos = name.lastIndexOf('$');
		return (pos == -1) ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part after the last dollar, e.g. "Bar" for "a.Foo$Bar", or the name itself if there is no dollar.
	 */
	public static String getLocalNameByDollar(String name) {
		return name.substring(name.lastIndexOf('$') + 1);
	}

	/**
	 * Joins parent and local name with a dollar, e.g. "a.Foo$Bar". A null or empty parent gives the local name.
	 */
	public static String getFullNameByDollar(String parentName, String localName) {
		return isEmpty(parentName) ? localName : parentName + "$" + localName;
	}

	/**
	 * Returns the part before the last dot or dollar, e.g. "a.Foo" for "a.Foo$Bar", or null if there is none.
	 */
	public static String getParentNameByDotOrDollar(String name) {
		int pos = lastIndexOfDotOrDollar(name);
		return (pos == -1) ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part after the last dot or dollar, e.g. "Bar" for "a.Foo$Bar" or "Foo[]" for "a.Foo[]".
	 */
	public static String getLocalNameByDotOrDollar(String name) {
		return name.substring(lastIndexOfDotOrDollar(name) + 1);
	}

	/**
	 * Returns the part before the first dot or dollar, e.g. "Map" for "Map.Entry", or the name itself.
	 */
	public static String getFirstNameByDotOrDollar(String name) {
		int pos = indexOfDotOrDollar(name);
		return (pos == -1) ? name : name.substring(0, pos);
	}

	/**
	 * Returns the part after the first dot or dollar, e.g. "Entry" for "Map.Entry", or null if there is none.
	 */
	public static String getChildNameByDotOrDollar(String name) {
		int pos = indexOfDotOrDollar(name);
		return (pos == -1) ? null : name.substring(pos + 1);
	}

	static int indexOfDotOrDollar(String name) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '.' || c == '$') {
				return i;
			}
		}
		return -1;
	}

	static int lastIndexOfDotOrDollar(String name) {
		return Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
	}

	static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Return true if the name has no dot, e.g. "Foo".
	 */
	public static boolean isSimpleName(String name) {
		return name.indexOf('.') == -1;
	}

	/**
	 * Return true if the name starts with a package, i.e. it has a dot and its first part starts with a lower
	 * case letter, e.g. "java.util.Map" but not "Map.Entry".
	 */
	public static boolean isPackageName(String name) {
		return name.indexOf('.') > 0 && Character.isLowerCase(name.charAt(0));
	}

	/**
	 * Return true for the names of the primitive types including void, e.g. "int".
	 */
	public static boolean isPrimitiveClass(String name) {
		return ReflectTypes.isPrimitiveClass(name);
	}

	/**
	 * Return true for the name of an array class, e.g. "int[]".
	 */
	public static boolean isArrayClass(String name) {
		return name.endsWith("[]");
	}

	/**
	 * Return class name without array part, e.g. "a.Foo" for "a.Foo[][]".
	 */
	public static String getClassBaseName(String name) {
		int pos = name.indexOf('[');
		return (pos == -1) ? name : name.substring(0, pos);
	}

	/**
	 * Return simple class name, e.g. "Bar" for "a.Foo$Bar" or "Foo[]" for "a.Foo[]".
	 */
	public static String getClassSimpleName(String name) {
		return getLocalNameByDotOrDollar(name);
	}

	/**
	 * Return simple class name without array part, e.g. "Foo" for "a.Foo[]".
	 */
	public static String getClassSimpleBaseName(String name) {
		return getClassSimpleName(getClassBaseName(name));
	}

	/**
	 * Return class name without package as written in source, e.g. "Foo.Bar" for "a.Foo$Bar".
	 */
	public static String getClassNestedName(String name) {
		return getLocalNameByDot(name).replace('$', '.');
	}

	/**
	 * Return nested class type as determined by the name: a name with dollar is a nested class (the name
	 * cannot tell whether it is static), else a top level class.
	 */
	public static NestedClassType getNestedClassType(String name) {
		return (getLocalNameByDot(name).indexOf('$') != -1) ? NestedClassType.NESTED_CLASS : NestedClassType.TOP_LEVEL_CLASS;
	}

	/**
	 * Return relative path of class file, e.g. "a/Foo$Bar.class" for "a.Foo$Bar".
	 */
	public static String getClassFileFromClass(String name) {
		return getPathFromClass(name) + ".class";
	}

	/**
	 * Return relative path for class or package name, e.g. "a/b" for "a.b".
	 */
	public static String getPathFromClass(String name) {
		return name.replace('.', '/');
	}

	/**
	 * Return name of package of class, e.g. "a.b", or "" for the default package.
	 */
	public static String getPackageName(Class<?> clazz) {
		return clazz.getPackageName();
	}

	/**
	 * Return package of a class name, "" for the default package.
	 */
	static String getPackageName(String className) {
		String pkg = getParentNameByDot(className);
		return (pkg == null) ? "" : pkg;
	}

	/**
	 * Return the parts of the package of a class name, e.g. ["a", "b"] for "a.b.Foo$Bar".
	 */
	public static IList<String> getPackageNames(String className) {
		String pkg = getPackageName(className);
		return pkg.isEmpty() ? GapList.create() : GapList.create(pkg.split("\\."));
	}

	/**
	 * Return the parts of all parents of a class name, e.g. ["a", "b", "Foo"] for "a.b.Foo$Bar".
	 */
	public static IList<String> getParentNames(String className) {
		IList<String> names = getPackageNames(className);
		String cls = getLocalNameByDot(className);
		int pos;
		while ((pos = cls.indexOf('$')) != -1) {
			names.add(cls.substring(0, pos));
			cls = cls.substring(pos + 1);
		}
		return names;
	}

	/**
	 * Return the longest common package of two packages, e.g. "a.b" for "a.b.c" and "a.b.d", or null if they
	 * have no common package.
	 */
	public static String getCommonBasePackageForPackages(String pkg1, String pkg2) {
		String[] ps1 = pkg1.split("\\.");
		String[] ps2 = pkg2.split("\\.");
		int n = 0;
		while (n < ps1.length && n < ps2.length && ps1[n].equals(ps2[n])) {
			n++;
		}
		return (n == 0 || ps1[0].isEmpty()) ? null : String.join(".", java.util.Arrays.copyOf(ps1, n));
	}

	/**
	 * Return true if the class is declared directly in the package.
	 */
	public static boolean isClassDeclaredInPackage(String className, String pkg) {
		return getPackageName(className).equals(pkg);
	}

	/**
	 * Return true if the class is declared in the package or one of its sub packages.
	 */
	public static boolean isClassDeclaredInPackageTree(String className, String pkg) {
		String p = getPackageName(className);
		return pkg.isEmpty() || p.equals(pkg) || p.startsWith(pkg + ".");
	}

	/**
	 * Return true if the class is declared directly in the other class.
	 */
	public static boolean isClassDeclaredInClass(String className, String clazz) {
		return clazz.equals(getParentNameByDollar(className));
	}

	/**
	 * Return true if the class is declared in the other class or in one of its nested classes.
	 */
	public static boolean isClassDeclaredInClassTree(String className, String clazz) {
		return className.startsWith(clazz + "$");
	}
}
