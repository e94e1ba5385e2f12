package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element that carries annotations, returned as an AnnotationsDef.
 */
public interface IAnnotatedElement {

	AnnotationsDef getAnnotationDefs();

}
