/*
 * Models a module of an analyzed application, built from the application, a name and a module
 * directory. The name serves as both full and simple name, and together with the application it
 * forms the identity used by equals and hashCode.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * The module definition.
 */
public class ModuleDef extends BaseModuleDef implements IApplicationModule {

	/** Default module name */
    public static final String DEFAULT_MODULE_NAME = "";

	public ModuleDef(ApplicationDef appDef, String name, String moduleDir) {
		super(appDef, name, moduleDir);
	}

	/**
	 * The default module holds classes only referenced, whose module is not known (yet).
	 */
	public boolean isDefaultModule() {
		// Checks the directory, not the name, so a module with an empty directory is the default
		// one whatever its name.
		return DEFAULT_MODULE_NAME.equals(moduleDir);
	}
	
	@Override
	public String getTypeName() {
		return "module";
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSimpleName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj, ModuleDef::getApplication, ModuleDef::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, ModuleDef::getApplication, ModuleDef::getName);
	}

	@Override
	public String toString() {
		return "Module " + getName();
	}
}
