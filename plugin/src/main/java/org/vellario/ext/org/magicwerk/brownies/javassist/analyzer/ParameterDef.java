/*
 * Describes one method parameter by its owning method, position, name and type, and exposes its
 * annotations. Module, package and declaring class are found by walking from the parent method
 * through its declaring class and package, while simple name, full name, declaring element and
 * application come back as null. Equality and hash code rest on method and name only, so index and
 * type play no part.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * Parameter definition.
 */
public class ParameterDef extends BaseDef implements MethodMember, IAnnotatedElement {

	/** The method the parameter belongs to */
    MethodDef parentMethod;
    
    /** The parameter type */
    ClassDef paramType;
    
    /** Annotations */
    AnnotationsDef annotationsDef;

    /** Position in the parameter list */
    int index;
    
    public ParameterDef(MethodDef parentMethod, int index, String name, ClassDef paramType) {
		super(name);
		this.parentMethod = parentMethod;
		this.index = index;
		this.paramType = paramType;
	}
	
	@Override
	public String getTypeName() {
		return "parameter";
	}

	public MethodDef getParentMethod() {
		return parentMethod;
	}

	public ClassDef getParamType() {
		return paramType;
	}

	@Override
	public String getSimpleName() {
		return null;
	}

	public String getFullName() {
		return null;
	}

	@Override
	public BaseDef getParent() {
		return getParentMethod();
	}

	@Override
	public BaseDef getDeclaring() {
		return null;
	}

	@Override
	public ApplicationDef getApplication() {
		return null;
	}

	@Override
	public ModuleDef getDeclaringModule() {
		// Fails with a NullPointerException if the method has no declaring class or that class has
		// no package.
		return parentMethod.getDeclaringClass().getDeclaringPackage().getDeclaringModule();
	}

	@Override
	public PackageDef getDeclaringPackage() {
		return parentMethod.getDeclaringClass().getDeclaringPackage();
	}

	@Override
	public ClassDef getDeclaringClass() {
		return parentMethod.getDeclaringClass();
	}

	@Override
	public MethodDef getMethodDef() {
		return parentMethod;
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return this.annotationsDef;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two parameters of one method sharing a name are equal even at different indexes.
		return ObjectHelper.implEquals(this, obj, ParameterDef::getMethodDef, BaseDef::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, ParameterDef::getMethodDef, BaseDef::getName);
	}
}
