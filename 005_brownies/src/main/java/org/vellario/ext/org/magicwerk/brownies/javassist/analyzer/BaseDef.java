package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.io.Serializable;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;

/**
 * Common base of all definitions; the two reflection helpers are shared static instances for every
 * subclass.
 */
public abstract class BaseDef implements ApplicationMember, Serializable {
	/** JavassistImpl instance. */
	static final JavassistImpl JAVASSIST_REFLECT = new JavassistImpl();
	/** AnalyzerReflection instance. */
	static final AnalyzerReflection ANALYZER_REFLECT = new AnalyzerReflection();

	/** Name. */
	String name;

	//---------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------

	BaseDef (String name) {
		this.name = name;
	}

	//---------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------

	@Override
	public String getName () {
		return name;
	}

	//---------------------------------------------------------------------
	// Special methods
	//---------------------------------------------------------------------

	@Override
	public boolean equals (Object obj) {
		// Two definitions are equal when they share the application and qualified name, so
		// separate instances for the same element compare equal.
		return ObjectHelper.implEquals(this, obj, ApplicationMember::getApplication, ApplicationMember::getQualifiedName);
	}

	@Override
	public int hashCode () {
		// Uses the same two properties as equals, so equal definitions always hash alike; change
		// both together.
		return ObjectHelper.implHashCode(this, ApplicationMember::getApplication, ApplicationMember::getQualifiedName);
	}

	//---------------------------------------------------------------------
	// Misc public methods
	//---------------------------------------------------------------------

	public ApplicationLoader getApplicationLoader () {
		// Resolves the loader through the owning application, so it needs getApplication to return
		// a value.
		return getApplication().getApplicationLoader();
	}

	//---------------------------------------------------------------------
	// Other methods
	//---------------------------------------------------------------------

	/** Release internal resources. */
	void release () {
		// Default implementation
	}
}
