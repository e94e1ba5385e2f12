package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Folder or jar holding resources of an application, keyed by its directory.
 */
public class ResourceModuleDef extends BaseModuleDef implements IApplicationModule {

	ResourceModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		return "resource-module";
	}

}
