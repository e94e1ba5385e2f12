/*
 * Models the set of annotations on one annotated element, with the entries kept in an
 * IAnnotationSet to which it delegates. It is the top of the chain that parameters and annotations
 * follow upward: parameter, then annotation, then this set, then the element.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;

public class AnnotationsDef extends AnnotationBaseDef implements ReflectAnnotations.AnnotationSet {

	/**
	 * The element these annotations belong to; it is both the parent and the source of the
	 * application.
	 */
	IAnnotatedElement annotatedElem;
	ReflectAnnotations.IAnnotationSet<JavassistImpl.ReferencedCtClass, AnnotationDef> data;

	public AnnotationsDef(IAnnotatedElement annotatedElem) {
		// A set has no name of its own, so the base name is empty (BaseDef requires a name).
		super("");
		this.annotatedElem = annotatedElem;

		this.data = new ReflectAnnotations.IAnnotationSet<>();
	}

	@Override
	public Key1List<ReflectAnnotations.AnnotationVal, String> getAnnotations() {
		return data.getAnnotations();
	}

	public Key1List<AnnotationDef, String> getAnnotationsTyped() {
		return data.getAnnotationsTyped();
	}

	@Override
	public IAnnotatedElement getAnnotatedElement() {
		return annotatedElem;
	}

	@Override
	public String getTypeName() {
		return "annotation-set";
	}

	@Override
	public ApplicationMember getParent() {
		// The parent is the annotated element itself, which ends the annotation chain.
		return annotatedElem;
	}

	@Override
	public String toString() {
		return data.toString();
	}

}
