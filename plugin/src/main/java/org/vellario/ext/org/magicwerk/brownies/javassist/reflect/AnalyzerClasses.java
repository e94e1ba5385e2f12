/*
 * Binds IReflectClasses to the analyzer's ClassDef model through the shared
 * AnalyzerReflection.INSTANCE. The ClassDef constructor first runs the no-argument one, so the
 * reflection backend is already set when setClass receives the class.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;

/**
 * Implementation of IReflectClasses using magicwerk javassist analyzer implementation.
 *  
 */
public class AnalyzerClasses extends IReflectClasses<ClassDef, MethodDef, FieldDef> {
	public AnalyzerClasses(ClassDef clazz) {
		this();
		setClass(clazz);
	}

	public AnalyzerClasses() {
		super(AnalyzerReflection.INSTANCE);
	}
}
