/*
 * Binds the reflection helper methods to the Javassist implementation, taking a given behavior, a
 * method or constructor, as the current method.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectMethods;

/**
 * Implementation of IReflectMethods using Javassist.
 */
public class JavassistMethods extends IReflectMethods<CtClass, CtBehavior, CtField> {

	public JavassistMethods(CtBehavior method) {
		super(JavassistImpl.REFLECT);
		setMethod(method);
	}
}
