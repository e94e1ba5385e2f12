/*
 * Base of model items: it holds the element name, reaches the application's loaders, and bases
 * equality, hash code and text form on the owning application and the qualified name that
 * subclasses supply. release is a hook whose default does nothing.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;

/**
 * Application model item.
 */
public abstract class BaseDef implements ApplicationMember {

	/**
	 * A single instance shared by every model item.
	 */
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();	

	/**
	 * Name of element
	 */
	String name;
	
	BaseDef(String name) {
		// Checked only when assertions are enabled; otherwise a null name is stored.
		assert name != null;
		this.name = name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public ApplicationLoader getApplicationLoader() {
		return getApplication().getApplicationLoader();
	}
	
	public ApplicationSourceLoader getApplicationSourceLoader() {
		return getApplication().getApplicationSourceLoader();
	}
	
	@Override
	public boolean equals(Object obj) {
		// equals and hashCode use the same two keys, so items equal here also share a hash code.
		return ObjectHelper.implEquals(this, obj, ApplicationMember::getApplication, ApplicationMember::getQualifiedName);
	}
	
	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, ApplicationMember::getApplication, ApplicationMember::getQualifiedName);
	}

	@Override
	public String toString() {
		return getTypeName() + " " + getQualifiedName();
	}
	
	/**
	 * Release all references to objects.
	 */
	void release() {
		// Default implementation: do nothing
	}

}
