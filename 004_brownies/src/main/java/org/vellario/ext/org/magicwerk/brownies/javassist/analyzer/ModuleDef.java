package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * The module definition.
 */
public class ModuleDef extends BaseDef implements ApplicationMember, IResourceDef {

	/** Default module name */
    public static final String DEFAULT_MODULE_NAME = "";

    /** Application the module belongs to */
    ApplicationDef appDef;

    /** Location path */
    String location;

	/**
	 * The application and name given here are the ones equals and hashCode compare, so they should
	 * not change while the module sits in a hash-based collection.
	 */
	public ModuleDef(ApplicationDef appDef, String name) {
		super(name);
		this.appDef = appDef;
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

	/**
	 * Returns the location, not the name, so this is null until location is set.
	 */
	@Override
	public String getFullName() {
		return location;
	}

	@Override
	public BaseDef getParent() {
		return appDef;
	}

	@Override
	public BaseDef getDeclaring() {
		return appDef;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public ApplicationDef getApplication() {
		return appDef;
	}
	
	/**
	 * Location is not compared, so two modules with the same application and name are equal even
	 * when their locations differ.
	 */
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
