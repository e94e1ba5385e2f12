package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * A resource file definition.
 *
 */
public class ResourceDef extends BaseDef implements PackageMember, IResourceDef {

	/** Resource module holding this resource */
	ResourceModuleDef module;

	/**
	 * Without a module no parent is stored, and every lookup below returns null.
	 */
	ResourceDef(String name) {
		super(name);
	}

	/**
	 * The relative path is the name, so it is also the key in ApplicationDef.resources.
	 */
	ResourceDef(ResourceModuleDef module, String relPath) {
		this(relPath);
		this.module = module;
	}

	@Override
	public String getTypeName() {
		return "resource";
	}

	@Override
	public String getSimpleName() {
		return null;
	}

	public String getFullName() {
		return null;
	}

	@Override
	public BaseDef getParent() {
		return module;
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
		return module != null ? module.getApplication() : null;
	}

	@Override
	public ModuleDef getDeclaringModule() {
		return null;
	}

	@Override
	public PackageDef getDeclaringPackage() {
		return null;
	}
}
