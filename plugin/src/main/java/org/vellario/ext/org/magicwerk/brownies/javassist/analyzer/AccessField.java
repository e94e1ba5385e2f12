package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * Access from a method to a field. Accesses from the same method to the same field in the same mode are equal.
 */
public class AccessField extends AccessMember {

	/**
	 * How a field is accessed.
	 */
	public enum AccessMode {
		/** Field is read */
		READ,
		/** Field is written */
		WRITE
	}

	FieldDef accessedField;
	AccessMode accessMode;

	public AccessField(MethodDef accessingMethod, FieldDef accessedField, AccessMode accessMode) {
		super(accessingMethod);
		this.accessedField = accessedField;
		this.accessMode = accessMode;
	}

	public FieldDef getAccessedField() {
		return accessedField;
	}

	@Override
	public MemberDef getAccessedMember() {
		return accessedField;
	}

	public AccessMode getAccessMode() {
		return accessMode;
	}

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj, AccessMember::getAccessingMethod, AccessField::getAccessedField, AccessField::getAccessMode);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, AccessMember::getAccessingMethod, AccessField::getAccessedField, AccessField::getAccessMode);
	}

	@Override
	public String toString() {
		return accessingMethod.format(false, true) + " -> " + accessedField.format(false) + " (" + accessMode + ")";
	}

}
