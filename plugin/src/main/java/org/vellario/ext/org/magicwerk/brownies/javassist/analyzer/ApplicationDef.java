package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.cache.Cache;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools;

/**
 * Represents an application.
 */
public class ApplicationDef extends BaseDef {
	public static final String DEFAULT_APPLICATION_NAME = "";

	/** Referenced application loader. */
	ApplicationLoader applicationLoader; //NOSONAR

	/** List of referenced modules. */
    Key1List<ModuleDef, String> modules = new Key1List.Builder<ModuleDef, String>().withPrimaryKey1Map(ModuleDef::getQualifiedName).build();

	/** List of referenced packages. */
    Key1List<PackageDef, String> packages = new Key1List.Builder<PackageDef, String>().withPrimaryKey1Map(PackageDef::getQualifiedName).build();

	/** List of referenced classes. */
    Key1List<ClassDef, String> classes = new Key1List.Builder<ClassDef, String>().withPrimaryKey1Map(ClassDef::getQualifiedName).build();

	/**
	 * Keyed by qualified name for lookup.
	 */
	Key1List<SourceModuleDef, String> sourceModules = new Key1List.Builder<SourceModuleDef, String>().withPrimaryKey1Map(SourceModuleDef::getQualifiedName).build();
	/**
	 * Keyed by qualified name, as returned by getSourceDefs().
	 */
	Key1List<SourceDef, String> sources = new Key1List.Builder<SourceDef, String>().withPrimaryKey1Map(SourceDef::getQualifiedName).build();
	/** Resource modules, keyed by directory. */
	Key1List<ResourceModuleDef, String> resourceModules = new Key1List.Builder<ResourceModuleDef, String>().withPrimaryKey1Map(ResourceModuleDef::getQualifiedName).build();
	/** Resources, keyed by relative path. */
	Key1List<ResourceDef, String> resources = new Key1List.Builder<ResourceDef, String>().withPrimaryKey1Map(ResourceDef::getQualifiedName).build();

	/** List of referenced or implemented classes (lazy initialized). */
	Cache<Key2Set<AccessClass, ClassDef, ClassDef>> accessClasses = Cache.of(this::initAccessClasses);

	// List of referenced fields (lazy initialized)
	Cache<Key2Set<AccessField, MethodDef, FieldDef>> accessFields = Cache.of(this::initAccessFields);

	// List of referenced methods (lazy initialized)
	Cache<Key2Set<AccessMethod, MethodDef, MethodDef>> accessMethods = Cache.of(this::initAccessMethods);

	// (Lazy initialized)
	Cache<Graph<ClassDef>> classHierarchy = Cache.of(this::initClassHierarchy);

	public ApplicationDef(ApplicationLoader applicationLoader) {
		// Every application gets the same default name.
		super(DEFAULT_APPLICATION_NAME);
		this.applicationLoader = applicationLoader;
	}

	@Override
	public ApplicationDef getApplication() {
		// The application is the root of the definition tree, so it belongs to no application.
		return null;
	}

	@Override
	public ApplicationLoader getApplicationLoader() {
		return applicationLoader;
	}

	@Override
	public ApplicationSourceLoader getApplicationSourceLoader() {
		return applicationLoader.getApplicationSourceLoader();
	}

	@Override
	public String getTypeName() {
		return "application";
	}

	@Override
	public String getSimpleName() {
		return getName();
	}

	@Override
	public String getTypedName() {
		return getName();
	}

	@Override
	public BaseDef getParent() {
		// The root has no parent.
		return null;
	}

	@Override
	public BaseDef getDeclaring() {
		// The root has no declaring definition.
		return null;
	}

	@Override
	void release() {
		// Clears the cached access sets and hierarchy first so the next getter call rebuilds them
		// from the classes, then releases each class.
		this.accessClasses.reset();
		this.accessFields.reset();
		this.accessMethods.reset();
		this.classHierarchy.reset();

		this.classes.forEach(ClassDef::release);
	}

	public Key1List<SourceDef, String> getSourceDefs() {
		return this.sources;
	}

	public Key1List<ModuleDef, String> getModuleDefs() {
		return this.modules;
	}

	public Key1List<PackageDef, String> getPackageDefs() {
		return this.packages;
	}

	public Key1List<ClassDef, String> getClassDefs() {
		return this.classes;
	}

	/** Return referenced methods in all classes */
	public Key1List<MethodDef, String> getMethods() {
		return JavaAnalyzerTools.getMethods(this.classes, null);
	}

	/** Return referenced fields in all classes */
	public Key1List<FieldDef, String> getFields() {
		return JavaAnalyzerTools.getFields(this.classes, null);
	}

	/** Return referenced methods in all classes */
	public Key1List<MethodDef, String> getMethods(Predicate<MethodDef> filter) {
		return JavaAnalyzerTools.getMethods(this.classes, filter);
	}

	/** Return referenced fields in all classes */
	public Key1List<FieldDef, String> getFields(Predicate<FieldDef> filter) {
		return JavaAnalyzerTools.getFields(this.classes, filter);
	}

	// --------------------------------------------------------------------------------------------

	/** Return class definition for the specified class name */
	public ClassDef getClassDef(String clazz) {
        // The key is the qualified name, while the filters below match on getName().
        return this.classes.getByKey1(clazz);
	}

	/** Return list of classes declared in the specified module */
	public IList<ClassDef> getClassesDeclaredInModule(ModuleDef modDef) {
		// Each class needs a declaring module here, since a null one would throw inside the
		// filter.
		return this.classes.filteredList(cd->cd.getDeclaringModule().equals(modDef));
	}

	/** Return list of classes declared in the specified module */
	public IList<ClassDef> getClassesDeclaredInModule(String modName) {
		// Compares with the module's name, while the ModuleDef overload compares module objects.
		return this.classes.filteredList(cd->cd.getDeclaringModule().getName().equals(modName));
	}

	/** Return list of classes declared in the specified package (only directly within the package) */
	public IList<ClassDef> getClassesDeclaredInPackage(PackageDef pkgDef) {
		// Each class needs a declaring package here, since a null one would throw inside the
		// filter.
		return this.classes.filteredList(cd->cd.getDeclaringPackage().equals(pkgDef));
	}

	/** Return list of classes declared in the specified package (only directly within the package) */
	public IList<ClassDef> getClassesDeclaredInPackage(String pkg) {
		return this.classes.filteredList(cd->ClassTools.isClassDeclaredInPackage(cd.getName(), pkg));
	}

	/** Return list of classes declared in the specified package tree (including those in sub packages) */
	public IList<ClassDef> getClassesDeclaredInPackageTree(PackageDef pkgDef) {
		// Restricted to the package's own module, because the same package name can occur in
		// several modules; the String overload matches across all modules.
		return this.classes.filteredList(cd->cd.getDeclaringModule().equals(pkgDef.getDeclaringModule()) &&
								ClassTools.isClassDeclaredInPackageTree(cd.getName(), pkgDef.getName()));
	}

	/** Return list of classes declared in the specified package tree (including those in sub packages) */
	public IList<ClassDef> getClassesDeclaredInPackageTree(String pkg) {
		return this.classes.filteredList(cd->ClassTools.isClassDeclaredInPackageTree(cd.getName(), pkg));
	}

	/** Return list of classes declared in the specified class */
	public IList<ClassDef> getClassesDeclaredInClass(ClassDef clazz) {
		return this.classes.filteredList(cd->cd.getDeclaring().equals(clazz));
	}

	/** Return list of classes declared in the specified class */
	public IList<ClassDef> getClassesDeclaredInClass(String clazz) {
		return this.classes.filteredList(cd->ClassTools.isClassDeclaredInClass(cd.getName(), clazz));
	}

	// Return list of classes declared in the specified class tree (including those in nested classes)
	public IList<ClassDef> getClassesDeclaredInClassTree(ClassDef clazz) {
		// Restricted to the class's own module, because the same class name can occur in several
		// modules; the String overload matches across all modules.
		return this.classes.filteredList(cd->cd.getDeclaringModule().equals(clazz.getDeclaringModule()) &&
								ClassTools.isClassDeclaredInClassTree(cd.getName(), clazz.getName()));
	}

	// Return list of classes declared in the specified class tree (including those in nested classes)
	public IList<ClassDef> getClassesDeclaredInClassTree(String clazz) {
		return this.classes.filteredList(cd->ClassTools.isClassDeclaredInClassTree(cd.getName(), clazz));
	}

	/** Return module definition for the specified module name */
	public ModuleDef getModuleDef(String name) {
        return this.modules.getByKey1(name);
	}

	/** Return package definition for the specified package name */
	public PackageDef getPackageDef(String name) {
        return this.packages.getByKey1(name);
	}

	/** Return list of classes implemented or referenced within any application class */
	public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
		// The first call builds the set from all classes, and later calls return the same set
		// until release() resets it.
		return this.accessClasses.get();
	}

	// Return list of classes implemented or referenced within any application class
	Key2Set<AccessClass, ClassDef, ClassDef> initAccessClasses() {
		// Merges the access entries of every class into one set, so an entry shared by several
		// classes is kept once.
		Key2Set<AccessClass, ClassDef, ClassDef> refClasses = ClassDef.createAccessClassSet();

		for (ClassDef cd : this.classes) {
			refClasses.addAll(cd.getAccessClasses());
		}

		return refClasses;
	}

	/** Return class hierarchy of all application classes (lazy initialized) */
	public Graph<ClassDef> getClassHierarchy() {
		// The first call builds the graph, and later calls return the same graph until release()
		// resets it.
		return this.classHierarchy.get();
	}

	// Build class hierarchy with edges to superclasses and interfaces
	Graph<ClassDef> initClassHierarchy() {
		// Edges point from a class to its superclass and to each of its interfaces.
		Graph<ClassDef> graph = new Graph<ClassDef>();

		// A copy, as getSuperclass() and getInterfaces() may add the classes they reference
		for (ClassDef cd : this.classes.copy()) {
			ClassDef c = cd.getSuperclass();
			if (c != null) {
				graph.addEdge(cd, c);
			} else {
				// A class without a superclass is added as a lone node so that it still appears in
				// the graph.
				graph.addNode(cd);
			}
			for (ClassDef intf : cd.getInterfaces()) {
				graph.addEdge(cd, intf);
			}
		}

		return graph;
	}

	void addEdge(Graph<ClassDef> graph, ClassDef cd1, ClassDef cd2) {
		if (cd2 != null) {
			graph.addEdge(cd1, cd2);
		}
	}

	// List of all referenced fields/methods
    @SuppressWarnings("unchecked")
	public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers() {
		// Built anew on each call rather than cached, so adding to the result does not change the
		// cached field or method sets.
		Key2Set<AccessMember, MethodDef, MemberDef> ams = MethodDef.createAccessMemberSet();
		ams.addAll(getAccessFields());
		ams.addAll(getAccessMethods());
		return ams;
	}

	// List of all referenced fields (lazy initialized)
	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		// The first call builds the set from all classes, and later calls return the same set
		// until release() resets it.
		return this.accessFields.get();
	}

	// List of all referenced fields (lazy initialized)
	Key2Set<AccessField, MethodDef, FieldDef> initAccessFields() {
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		for (ClassDef cd : this.classes) {
			afs.addAll(cd.getAccessFields());
		}
		return afs;
	}

	// List of all referenced methods (lazy initialized)
	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		// The first call builds the set from all classes, and later calls return the same set
		// until release() resets it.
		return this.accessMethods.get();
	}

	// List of all referenced methods (lazy initialized)
	Key2Set<AccessMethod, MethodDef, MethodDef> initAccessMethods() {
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
		for (ClassDef cd : this.classes) {
			ams.addAll(cd.getAccessMethods());
		}
		return ams;
	}

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this);
	}

	@Override
	public String toString() {
		return "Application " + getName();
	}
}
