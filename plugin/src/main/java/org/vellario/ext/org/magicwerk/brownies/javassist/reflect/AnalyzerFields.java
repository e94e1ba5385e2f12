/*
 * Binds IReflectFields to the analyzer's FieldDef model through the shared
 * AnalyzerReflection.INSTANCE. The FieldDef constructor first runs the no-argument one, so the
 * reflection backend is already set when setField receives the field.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectFields;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;

/**
 * Implementation of IReflectFields using magicwerk javassist analyzer implementation.
 *  
 */
public class AnalyzerFields extends IReflectFields<ClassDef, MethodDef, FieldDef> {
	public AnalyzerFields(FieldDef field) {
		this();
		setField(field);
	}

	public AnalyzerFields() {
		super(AnalyzerReflection.INSTANCE);
	}
}
