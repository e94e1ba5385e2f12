package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Element which can be annotated.
 */
public interface IAnnotatedElement extends PackageMember {

	/**
	 * Returns annotations.
	 */
	AnnotationsDef getAnnotationsDef ();

}
