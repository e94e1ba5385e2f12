/*
 * Models one named parameter of an annotation, with its type and value held in an
 * IAnnotationParameter to which it delegates. Its set and annotated element are reached through
 * the owning AnnotationDef. The two-argument constructor leaves the data empty until setData, so
 * that a nested annotation value can be created with this parameter as its parent first.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectImpl;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;

public class AnnotationParameterDef extends AnnotationBaseDef implements ReflectAnnotations.AnnotationParameter {

	AnnotationDef annotationDef;
	/**
	 * Stays null after the two-argument constructor until setData runs; getType, getValue and
	 * toString all read it.
	 */
	ReflectAnnotations.IAnnotationParameter<AnalyzerReflection.ReferencedClassDef> data;

	public AnnotationParameterDef(AnnotationDef annotationDef, String name, AnalyzerReflection.ReferencedClassDef type, Object value) {
		super(name);
		this.annotationDef = annotationDef;

		this.data = new ReflectAnnotations.IAnnotationParameter<>(name, type, value);
	}

	/**
	 * Parameter whose type and value are set afterwards by {@link #setData}, as a nested annotation value needs
	 * the parameter as parent.
	 */
	public AnnotationParameterDef(AnnotationDef annotationDef, String name) {
		super(name);
		this.annotationDef = annotationDef;
	}

	void setData(AnalyzerReflection.ReferencedClassDef type, Object value) {
		// Builds the whole data anew under this parameter's own name; any earlier type and value
		// are replaced.
		this.data = new ReflectAnnotations.IAnnotationParameter<>(getName(), type, value);
	}

	@Override
	public IReflectImpl.IReferencedClass<?> getType() {
		return data.getType();
	}

	@Override
	public Object getValue() {
		return data.getValue();
	}

	@Override
	public IAnnotatedElement getAnnotatedElement() {
		// Goes up through the owning annotation and its set to reach the element.
		return getAnnotationsDef().getAnnotatedElement();
	}

	@Override
	public String getTypeName() {
		return "annotation-parameter";
	}

	@Override
	public ApplicationMember getParent() {
		return annotationDef;
	}

	public AnnotationsDef getAnnotationsDef() {
		return annotationDef.getAnnotationsDef();
	}

	public AnnotationDef getAnnotationDef() {
		return annotationDef;
	}

	@Override
	public String toString() {
		return data.toString();
	}

}
