package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Definition which belongs to a package.
 */
public interface PackageMember extends ApplicationMember {
	/**
	 * Module and package that contain this definition.
	 */
	public ModuleDef getDeclaringModule();
	public PackageDef getDeclaringPackage();
}
