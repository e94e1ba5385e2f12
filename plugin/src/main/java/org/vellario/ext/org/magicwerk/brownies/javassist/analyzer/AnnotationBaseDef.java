/*
 * Base for the annotation model nodes: the application is found through the annotated element, so
 * each subclass only has to supply that element.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public abstract class AnnotationBaseDef extends BaseDef {

	protected AnnotationBaseDef(String name) {
		super(name);
	}

	public abstract IAnnotatedElement getAnnotatedElement();

	@Override
	public ApplicationDef getApplication() {
		return getAnnotatedElement().getApplication();
	}

}
