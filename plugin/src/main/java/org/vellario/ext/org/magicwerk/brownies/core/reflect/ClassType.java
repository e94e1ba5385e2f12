package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Kind of a class.
 */
public enum ClassType {
	/** Normal class */
	CLASS,
	/** Interface (which is not an annotation) */
	INTERFACE,
	/** Annotation type */
	ANNOTATION,
	/** Enum type */
	ENUM,
	/** Array type */
	ARRAY,
	/** Primitive type (including void) */
	PRIMITVE,
	/** Class "package-info" holding the package annotations */
	PACKAGE_INFO,
	/** Class "module-info" holding the module declaration */
	MODULE_INFO
}
