package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Object with a concrete location.
 */
public interface IResourceLocation extends ApplicationMember {

	/**
	 * ClassDef returns its stored location, which stays null until it is assigned.
	 */
	FilePath getLocation ();
}
