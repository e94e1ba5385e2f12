/*
 * Abstract base for an application's module, identified by a directory string. That directory
 * serves as the typed name and, wrapped by FilePath.of, as the location. The parent and the
 * declaring element both resolve to the owning application. The constructor leaves classifier
 * unset, so getClassifier returns null until it is assigned.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Module in which definitions can occur.
 */
public abstract class BaseModuleDef extends BaseDef implements IResourceModule {
	public static final String MODULE_CLASSIFIER_MAIN = "main";
	public static final String MODULE_CLASSIFIER_TEST = "test";

	/** Application. */
	ApplicationDef app;
	/** Module directory. */
	String moduleDir;
	/** Classifier for module. */
	String classifier;

	//---------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------

	BaseModuleDef (ApplicationDef application, String name, String directory) {
		super(name);
		this.app = application;
		this.moduleDir = directory;
	}

	//---------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------

	public String getClassifier () {
		return classifier;
	}

	//---------------------------------------------------------------------
	// Interface methods and properties
	//---------------------------------------------------------------------

	/**
	 * Get application.
	 */
	@Override
	public ApplicationDef getApplication () {
		return app;
	}

	@Override
	public String getTypedName () {
		// Returns the raw directory string, not the name passed to the superclass constructor.
		return moduleDir;
	}

	@Override
	public FilePath getLocation () {
		// A new FilePath is built from moduleDir on each call.
		return FilePath.of(this.moduleDir);
	}

	@Override
	public BaseDef getParent () {
		return getApplication();
	}

	@Override
	public BaseDef getDeclaring () {
		return getApplication(); // Note: consistent with getParent
	}
}
