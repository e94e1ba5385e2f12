/*
 * Records a dependency of one class on another. Equality and hash code are built from the two
 * class accessors passed to ObjectHelper, so repeated accesses collapse to one entry in hash-based
 * collections.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * Access from one class to another class. Two accesses between the same classes are equal.
 */
public class AccessClass implements AccessAny {

	ClassDef accessingClass;
	ClassDef accessedClass;

	public AccessClass(ClassDef accessingClass, ClassDef accessedClass) {
		this.accessingClass = accessingClass;
		this.accessedClass = accessedClass;
	}

	@Override
	public ClassDef getAccessingClass() {
		return accessingClass;
	}

	@Override
	public ClassDef getAccessedClass() {
		return accessedClass;
	}

	@Override
	public boolean equals(Object obj) {
		// The accessing and accessed class are compared separately, so an access from A to B is
		// not equal to one from B to A.
		return ObjectHelper.implEquals(this, obj, AccessClass::getAccessingClass, AccessClass::getAccessedClass);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, AccessClass::getAccessingClass, AccessClass::getAccessedClass);
	}

	@Override
	public String toString() {
		// Shows the direction of the access by class name, as "accessing -> accessed".
		return accessingClass.getName() + " -> " + accessedClass.getName();
	}

}
