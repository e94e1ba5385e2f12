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
	ModuleDef parentModule;
	
	/** Parent package */
	PackageDef parentPackage;
	
	/** Unique name built from module and package name */
	String uniqueName;
	
	/** Location of package */
	String location;

    /** Annotations */
    AnnotationsDef annotationsDef;

	public PackageDef(ModuleDef modDef, String name) {
		super(name);
		
		this.parentModule = modDef;
		this.name = name;
		// Computed once from the module's name, so the module must be non-null. Later changes to
		// either name leave this value as it was. Example: module "core" and package "a.b" give
		// "core:a.b".
		this.uniqueName = buildUniqueName(parentModule.getName(), getName());
	}

	/**
	 * A package created in the default module moves to the first module declaring a class in it.
	 */
	void addParentModule(ModuleDef md) {
		if (parentModule.isDefaultModule()) {
			parentModule = md;
		}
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

	public String getFullName() {
		return uniqueName;
	}

	@Override
	public String getLocation() {
		return location;
	}
	
	@Override
	public BaseDef getParent() {
		return getDeclaringModule();
	}

	/**
	 * Returns the enclosing package when parentPackage is set, otherwise the module.
	 */
	@Override
	public BaseDef getDeclaring() {
		return getDeclaringPackage() != null ? getDeclaringPackage() : getDeclaringModule();
	}

	@Override
	public ApplicationDef getApplication() {
		return parentModule.getApplication();
	}

	@Override
	public ModuleDef getDeclaringModule() {
		return parentModule;
	}

	@Override
	public PackageDef getDeclaringPackage() {
		return parentPackage;
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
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
		return ObjectHelper.implEquals(this, obj, PackageDef::getDeclaringModule, PackageDef::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, PackageDef::getDeclaringModule, PackageDef::getName);
	}

	@Override
	public String toString() {
		return "Package " + getName();
	}
}
