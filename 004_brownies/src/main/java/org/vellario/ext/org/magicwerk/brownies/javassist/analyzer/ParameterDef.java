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
    
    public ParameterDef(MethodDef parentMethod, String name, ClassDef paramType) {
		super(name);
		this.parentMethod = parentMethod;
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

	@Override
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

	/**
	 * This walks from the method to its class and then its package. The parent method, its class
	 * and that package must all be non-null, or this throws NullPointerException.
	 */
	@Override
	public ModuleDef getModuleDef() {
		return parentMethod.getClassDef().getPackageDef().getModuleDef();
	}

	@Override
	public PackageDef getPackageDef() {
		return parentMethod.getClassDef().getPackageDef();
	}

	@Override
	public ClassDef getClassDef() {
		return parentMethod.getClassDef();
	}

	@Override
	public MethodDef getMethodDef() {
		return parentMethod;
	}

	@Override
	public AnnotationsDef getAnnotationDefs() {
		return this.annotationsDef;
	}
	
	/**
	 * Compares only the owning method and the name. Parameter type and annotations are ignored, so
	 * two parameters with the same name on one method are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj, ParameterDef::getMethodDef, BaseDef::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, ParameterDef::getMethodDef, BaseDef::getName);
	}
}
