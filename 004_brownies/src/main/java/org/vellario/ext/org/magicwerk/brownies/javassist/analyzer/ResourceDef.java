package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * A resource file definition.
 *
 */
public class ResourceDef extends BaseDef implements PackageMember, IResourceDef {

	/**
	 * No parent, module or package is stored, so every lookup below returns null.
	 */
	ResourceDef(String name) {
		super(name);
	}

	@Override
	public String getTypeName() {
		return "resource";
	}

	@Override
	public String getSimpleName() {
		return null;
	}

	@Override
	public String getFullName() {
		return null;
	}

	@Override
	public BaseDef getParent() {
		return null;
	}

	@Override
	public BaseDef getDeclaring() {
		return null;
	}

	@Override
	public String getLocation() {
		return null;
	}

	@Override
	public ApplicationDef getApplication() {
		return null;
	}

	@Override
	public ModuleDef getModuleDef() {
		return null;
	}

	@Override
	public PackageDef getPackageDef() {
		return null;
	}
}
