package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * Access from a method to a method (call or object creation). Accesses between the same methods are equal.
 */
public class AccessMethod extends AccessMember {

	MethodDef accessedMethod;

	/** True for a call of the super implementation: super.method() or super() in a constructor */
	boolean accessSuper;

	public AccessMethod(MethodDef accessingMethod, MethodDef accessedMethod) {
		super(accessingMethod);
		this.accessedMethod = accessedMethod;
	}

	public MethodDef getAccessedMethod() {
		return accessedMethod;
	}

	@Override
	public MemberDef getAccessedMember() {
		return accessedMethod;
	}

	/**
	 * @return true if the super implementation is called (super.method() or super() in a constructor)
	 */
	public boolean isAccessSuper() {
		return accessSuper;
	}

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj, AccessMember::getAccessingMethod, AccessMethod::getAccessedMethod);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, AccessMember::getAccessingMethod, AccessMethod::getAccessedMethod);
	}

	@Override
	public String toString() {
		return accessingMethod.format(false, true) + " -> " + accessedMethod.format(false, true);
	}

}
