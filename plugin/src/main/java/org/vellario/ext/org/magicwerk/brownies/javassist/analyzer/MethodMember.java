package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Element which belongs to a method, e.g. a parameter.
 */
public interface MethodMember extends ClassMember {

	/**
	 * @return method this element belongs to
	 */
	MethodDef getMethodDef();

}
