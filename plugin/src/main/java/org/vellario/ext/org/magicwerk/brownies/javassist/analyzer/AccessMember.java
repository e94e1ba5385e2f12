/*
 * Records one access made from a method to another member, with the source file and line where it
 * happens. Subclasses supply the accessed member, from which the accessed class and a class-level
 * AccessClass are derived. The file name and line number stay null and 0 until the package-private
 * setters are called.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public abstract class AccessMember implements AccessAny {

	MethodDef accessingMethod;

	String fileName;
	int lineNumber;

	protected AccessMember(MethodDef accessingMethod) {
		this.accessingMethod = accessingMethod;
	}

	public MethodDef getAccessingMethod() {
		return accessingMethod;
	}

	/**
	 * The accessing method, returned as a general member.
	 */
	public MemberDef getAccessingMember() {
		return accessingMethod;
	}

	@Override
	public ClassDef getAccessingClass() {
		return accessingMethod.getDeclaringClass();
	}

	public abstract MemberDef getAccessedMember();

	@Override
	public ClassDef getAccessedClass() {
		return getAccessedMember().getDeclaringClass();
	}

	public String getFileName() {
		return fileName;
	}

	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public AccessClass toAccessClass() {
		// Collapses the member access into an access between the two declaring classes.
		return new AccessClass(accessingMethod.getDeclaringClass(), getAccessedMember().getDeclaringClass());
	}

}
