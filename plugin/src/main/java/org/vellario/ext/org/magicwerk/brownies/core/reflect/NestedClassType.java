package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Nesting of a class.
 */
public enum NestedClassType {
	/** Class declared directly in a package */
	TOP_LEVEL_CLASS(true),
	/** Static class declared in another class */
	NESTED_CLASS(true),
	/** Non-static class declared in another class, its instances belong to an instance of the outer class */
	INNER_CLASS(false);

	final boolean isStatic;

	NestedClassType(boolean isStatic) {
		this.isStatic = isStatic;
	}

	/**
	 * Return true if instances of the class do not need an instance of an enclosing class.
	 */
	public boolean isStatic() {
		return isStatic;
	}
}
