/*
 * Models one annotation applied to an element, owned by an AnnotationsDef set. Its type and
 * parameters live in an IAnnotationVal, to which it delegates. The annotated element is reached
 * through the owning set. A nested annotation used as a parameter value is assigned to the set of
 * the annotation that owns that parameter.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectImpl;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;

public class AnnotationDef extends AnnotationBaseDef implements ReflectAnnotations.AnnotationVal {

	AnnotationsDef annotationsDef;
	/**
	 * Holds the annotation type and parameters that getType, getParameters and toString read.
	 */
	ReflectAnnotations.IAnnotationVal<AnalyzerReflection.ReferencedClassDef, AnnotationParameterDef> data;

	// Whether the annotation was declared directly in code
	boolean declared;

	/**
	 * The node's name is the class reference string of the annotation type.
	 */
	public AnnotationDef(AnnotationsDef annotationsDef, AnalyzerReflection.ReferencedClassDef ref) {
		super(ref.getClassReference());
		this.annotationsDef = annotationsDef;

		this.data = new ReflectAnnotations.IAnnotationVal<>(ref);
	}

	/**
	 * Annotation of type cd in a set, or nested as value of a parameter (then it belongs to the set of that
	 * parameter's annotation).
	 */
	public AnnotationDef(AnnotationBaseDef parent, ClassDef cd) {
		// The parent must be an AnnotationParameterDef or an AnnotationsDef, or the cast fails.
		// For a nested annotation, the owning annotation's set is used, so getAnnotatedElement
		// returns the same element as for the outer annotation.
		this((parent instanceof AnnotationParameterDef) ? ((AnnotationParameterDef) parent).getAnnotationsDef() : (AnnotationsDef) parent,
				new AnalyzerReflection.ReferencedClassDef(cd));
	}

	@Override
	public IReflectImpl.IReferencedClass<?> getType() {
		return data.getType();
	}

	@Override
	public Key1List<ReflectAnnotations.AnnotationParameter, String> getParameters() {
		return data.getParameters();
	}

	public Key1List<AnnotationParameterDef, String> getParametersTyped() {
		return data.getParametersTyped();
	}

	public boolean isDeclared() {
		return declared;
	}

	/**
	 * The flag stays false until this is called; it returns this so it can be chained after
	 * construction.
	 */
	public AnnotationDef setDeclared(boolean declared) {
		this.declared = declared;
		return this;
	}

	@Override
	public IAnnotatedElement getAnnotatedElement() {
		return getAnnotationsDef().getAnnotatedElement();
	}

	@Override
	public String getTypeName() {
		return "annotation";
	}

	@Override
	public ApplicationMember getParent() {
		// The parent is the owning set, not the annotated element.
		return annotationsDef;
	}

	public AnnotationsDef getAnnotationsDef() {
		return annotationsDef;
	}

	@Override
	public String toString() {
		return data.toString();
	}

}
