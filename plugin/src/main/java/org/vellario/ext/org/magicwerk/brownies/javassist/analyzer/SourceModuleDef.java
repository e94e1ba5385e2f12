package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Source folder of an application, keyed by its directory.
 */
public class SourceModuleDef extends BaseModuleDef implements IApplicationModule {

	SourceModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		return "source-module";
	}

}
