package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Helper functions for class names.<br>
 * Names are dotted, e.g. "a.b.Foo". A class in the default package has the parent name "".
 */
public class ClassTools {

	/**
	 * Returns the part before the last dot, e.g. "a.b" for "a.b.Foo", or "" if there is no dot.
	 */
	public static String getParentNameByDot(String name) {
		int pos = name.lastIndexOf('.');
		return (pos == -1) ? "" : name.substring(0, pos);
	}

	/**
	 * Returns the part after the last dot, e.g. "Foo" for "a.b.Foo", or the name itself if there is no dot.
	 */
	public static String getLocalNameByDot(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Joins parent and local name with a dot, e.g. "a.b.Foo". An empty parent gives the local name.
	 */
	public static String getFullNameByDot(String parentName, String localName) {
		return parentName.isEmpty() ? localName : parentName + "." + localName;
	}
}
