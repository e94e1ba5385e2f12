/*
 * A resource's absolute location is its module's location with the relative location appended, so
 * both the module and the relative location must be non-null.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Resource file.
 */
public interface IResource extends IResourceLocation {

	/**
	 * Return containing module.
	 */
	IResourceModule getModule ();

	/**
	 * Return relative location.
	 */
	FilePath getRelativeLocation ();

	@Override
	default FilePath getLocation () {
		return getModule().getLocation().add(getRelativeLocation());
	}
}
