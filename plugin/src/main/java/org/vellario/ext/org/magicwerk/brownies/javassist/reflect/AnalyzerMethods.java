/*
 * Binds IReflectMethods to the analyzer's MethodDef model through the shared
 * AnalyzerReflection.INSTANCE. The MethodDef constructor first runs the no-argument one, so the
 * reflection backend is already set when setMethod receives the method.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;

/**
 * Implementation of IReflectMethods using magicwerk javassist analyzer implementation.
 *  
 */
public class AnalyzerMethods extends IReflectMethods<ClassDef, MethodDef, FieldDef> {
	public AnalyzerMethods(MethodDef method) {
		this();
		setMethod(method);
	}
	
	public AnalyzerMethods() {
		super(AnalyzerReflection.INSTANCE);
	}
}
