package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Module of an application: a class folder, jar or source folder.
 */
public interface IApplicationModule extends IResourceModule {

	/**
	 * @return full path of module (directory or jar)
	 */
	default FilePath getFullPath() {
		return getLocation();
	}

}
