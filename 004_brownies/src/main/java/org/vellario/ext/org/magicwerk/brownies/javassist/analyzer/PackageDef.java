package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;

/**
 * The package definition.
 */
public class PackageDef extends BaseDef implements PackageMember, IResourceDef, IAnnotatedElement {

	/** Default package name */
    public static final String DEFAULT_PACKAGE_NAME = "";

	/** Parent module */
	ModuleDef module;
	
	/** Parent package */
	PackageDef pkg;
	
	/** Unique name built from module and package name */
	String uniqueName;
	
	/** Location of package */
	String location;

    /** Annotations */
    AnnotationsDef annotationsDef;

	public PackageDef(ModuleDef modDef, String name) {
		super(name);
		
		this.module = modDef;
		this.name = name;
		// Computed once from the module's name, so the module must be non-null. Later changes to
		// either name leave this value as it was. Example: module "core" and package "a.b" give
		// "core:a.b".
		this.uniqueName = buildUniqueName(module.getName(), getName());
	}
	
	public static String buildUniqueName(String module, String name) {
		return module + ":" + name;
	}
	
	@Override
	public String getTypeName() {
		return "package";
	}
	
	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public String getSimpleName() {
		return ClassTools.getLocalNameByDot(getName());
	}

	@Override
	public String getFullName() {
		return uniqueName;
	}

	@Override
	public String getLocation() {
		return location;
	}
	
	@Override
	public BaseDef getParent() {
		return getModuleDef();
	}

	/**
	 * Returns the enclosing package when pkg is set, otherwise the module.
	 */
	@Override
	public BaseDef getDeclaring() {
		return getPackageDef() != null ? getPackageDef() : getModuleDef();
	}

	@Override
	public ApplicationDef getApplication() {
		return module.getApplication();
	}

	@Override
	public ModuleDef getModuleDef() {
		return module;
	}

	@Override
	public PackageDef getPackageDef() {
		return pkg;
	}

	@Override
	public AnnotationsDef getAnnotationDefs() {
		return this.annotationsDef;
	}
	
	/**
	 * Looks up the "package-info" class of this package through the application, by the package
	 * name joined by a dot.
	 */
	public ClassDef getPackageInfo() {
		String name = ClassTools.getFullNameByDot(getName(), "package-info");
		return getApplication().getClassDef(name);
	}

	/**
	 * Compares module and name, so packages with the same name in different modules are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj, PackageDef::getModuleDef, PackageDef::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, PackageDef::getModuleDef, PackageDef::getName);
	}

	@Override
	public String toString() {
		return "Package " + getName();
	}
}
