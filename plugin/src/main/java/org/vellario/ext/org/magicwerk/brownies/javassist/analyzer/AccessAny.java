package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Access from one class to another, directly or through a member.
 */
public interface AccessAny {

	/**
	 * @return class containing the access
	 */
	ClassDef getAccessingClass();

	/**
	 * @return class being accessed
	 */
	ClassDef getAccessedClass();

}
