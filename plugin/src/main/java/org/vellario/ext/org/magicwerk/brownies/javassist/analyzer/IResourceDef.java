/*
 * Interface whose implementations report a location for a resource definition as a string.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public interface IResourceDef {

	String getLocation();

}
