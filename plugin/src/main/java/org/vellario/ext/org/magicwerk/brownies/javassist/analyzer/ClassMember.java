package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Module and package lookups delegate to the declaring class, so getDeclaringClass must not return
 * null for them to work.
 */
public interface ClassMember extends PackageMember {
	/**
	 * Return declaring class of this element.
	 */
	ClassDef getDeclaringClass ();

	@Override
	default ModuleDef getDeclaringModule () {
		return getDeclaringClass().getDeclaringModule();
	}

	@Override
	default PackageDef getDeclaringPackage () {
		return getDeclaringClass().getDeclaringPackage();
	}
}
