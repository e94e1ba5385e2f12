package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Access level of a class or member, ordered from the most restricted to the most open level.
 */
public enum Access {
	PRIVATE,
	PACKAGE,
	PROTECTED,
	PUBLIC;

	/**
	 * Return access level of given modifiers (see {@link java.lang.reflect.Modifier}).
	 */
	public static Access of(int modifiers) {
		if (ReflectModifier.isPublic(modifiers)) {
			return PUBLIC;
		} else if (ReflectModifier.isProtected(modifiers)) {
			return PROTECTED;
		} else if (ReflectModifier.isPrivate(modifiers)) {
			return PRIVATE;
		} else {
			return PACKAGE;
		}
	}

	/**
	 * Return true if an element with this access level can be accessed from given scope, i.e. this level
	 * is at least as open as the scope. The scope is the access a caller has to a class, see
	 * {@link IReflectImpl#getAccessScope}: PRIVATE from the class itself, PACKAGE from the same package,
	 * PROTECTED from a subclass and PUBLIC from anywhere else.
	 */
	public boolean canAccessFrom(Access scope) {
		return compareTo(scope) >= 0;
	}
}
