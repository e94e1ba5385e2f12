/*
 * Represents one class of an analyzed application, joining its bytecode definition (CtClass) with
 * a source declaration that is attached on first use. The superclass, interfaces, full hierarchies
 * and annotation default are each held in a Cache that asks the application loader once, on first
 * get. Methods and fields sit in keyed lists that the getOrCreate methods fill on a lookup miss.
 * Access to other classes is kept in a two-key set, while member-access sets are rebuilt on each
 * call by merging the sets of each method. A LOCAL or HIERARCHY loading state requires ctClass to
 * be set, as isValid asserts.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.ObjectCreationExpr;

import java.util.Set;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.cache.Cache;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerClasses;

/**
 * Class info.
 *
 */
public class ClassDef extends ModifierDef implements PackageMember, IAnnotatedElement, IApplicationModuleEntry, IResourceFile, IReflection.IClassRefType<ClassDef> {
    /** Loading state */
    LoadingState loadingState;

    /** If loading has been done */
    boolean loadingDone;

    /** Parent module */
    ModuleDef parentModule;

    /** Parent package */
    PackageDef parentPackage;

    /** Definition of this class, or null if not available */
    CtClass ctClass;

    /** Source file definition */
    Cache<Node> classDecl = Cache.of(this::initSourceDefinition);

    /** Name of source file */
    String sourceFile;

    /** Superclass (transient value) */
    Cache<ClassDef> superclass = Cache.of(this::initSuperclass);

    /** Interfaces (transient value) */
    Cache<IList<ClassDef>> interfaces = Cache.of(this::initInterfaces);

    /** All super classes (transient value) */
    Cache<IList<ClassDef>> allClasses = Cache.of(this::initAllClasses);

    /** All super interfaces (transient value) */
    Cache<IList<ClassDef>> allInterfaces = Cache.of(this::initAllInterfaces);

    /** All interfaces and classes */
    Cache<IList<ClassDef>> allTypes = Cache.of(this::initAllTypes);

    /** Methods */
    Key2List<MethodDef, String, String> methods = createMethodList();

    /** Fields */
    Key1List<FieldDef, String> fields = createFieldList();

    /** All access to classes by this class */
    Key2Set<AccessClass, ClassDef, ClassDef> accessClasses = createAccessClassSet();

    /** Default annotation value for annotation interface */
    Cache<AnnotationDef> defaultAnnotation = Cache.of(this::initDefaultAnnotation);

    /**
     * Stages of how much of a class is known; isValid ties the LOCAL and HIERARCHY stages to a
     * non-null ctClass, while REFERENCED (or no state yet) allows ctClass to be missing.
     */
    public enum LoadingState {
        /** Class is only referenced, but there is no class definition */
        REFERENCED,

        /** Class definition is loaded (local variables are available: fields, methods) */
        LOCAL,

        /** Class definition and hierarchy is loaded (meaning superclass and interfaces; thus indirectly all types) */
        HIERARCHY,
        ;
    }

    /**
     * Only the annotation default is dropped here; the hierarchy caches keep their values, and
     * source nodes are dropped through releaseSourceDefinition instead.
     */
    @Override
    void release() {
        defaultAnnotation.reset();
    }

// Create

    static Key2List<MethodDef, String, String> createMethodList() {
        // Typed name is the primary key, so overloads with the same plain name stay apart, while
        // key2 groups them by plain name for getMethodByName.
        return new Key2List.Builder<MethodDef, String, String>()
            .withPrimaryKey1Map(MethodDef::getTypedName)
            .withKey2Map(MethodDef::getName)
            .build();
    }

    /**
     * Fields are keyed by name alone; getField and getOrCreateFieldDef look them up by this key.
     */
    static Key1List<FieldDef, String> createFieldList() {
        return new Key1List.Builder<FieldDef, String>()
            .withPrimaryKey1Map(FieldDef::getName)
            .build();
    }

    /**
     * Key1 is the accessing class and key2 the accessed class; getAccessedClasses reads key2 of
     * this class's own set, and getClientAccess queries the application-wide set by key2.
     */
    public static Key2Set<AccessClass, ClassDef, ClassDef> createAccessClassSet() {
        return new Key2Set.Builder<AccessClass, ClassDef, ClassDef>()
            .withKey1Map(AccessClass::getAccessingClass)
            .withKey2Map(AccessClass::getAccessedClass)
            .build();
    }

    /**
     * Only module, package and name are stored; ctClass and loadingState start null, so
     * getClassType, getNestedClassType and getRelativePath return null until a definition is
     * attached. The checks are assertions and are skipped when assertions are disabled.
     */
    public ClassDef(ModuleDef md, PackageDef pd, String name) {
        super(null, name);
        assert md != null;
        assert pd != null;
        assert this.isValidClassName(name);

        this.parentModule = md;
        this.parentPackage = pd;
    }

    /**
     * Always returns true so it can sit inside an assert; the real checks are the inner asserts: a
     * non-empty name without '/', so "java.lang.String" passes but "java/lang/String" fails, and
     * no leading '['.
     */
    boolean isValidClassName(String name) {
        assert !StringTools.isEmpty(name);
        assert name.indexOf('/') == -1;

        // We do not support source level arrays
        assert name.charAt(0) != '[';

        return true;
    }

    @Override
    public String getTypeName() {
        return "class";
    }

    @Override
    public String getClassName() {
        return name;
    }

    @Override
    public ClassDef getClassObject() {
        return this;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    /**
     * Places sourceFile beside the class-file path from getRelativePath; if that path is
     * a/b/C.class and sourceFile is C.java, the result is a/b/C.java. Null if either part is
     * missing.
     */
    public FilePath getSourceRelativePath() {
        if (sourceFile == null) return null;
        FilePath relPath = getRelativePath();
        if (relPath == null) return null;
        return relPath.getSibling(sourceFile);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSimpleName() {
        return ClassTools.getClassSimpleName(getName());
    }

    public String getNestedName() {
        return ClassTools.getClassNestedName(getName());
    }

    /**
     * @return base name of class (removing array part)
     */
    public String getBaseName() {
        return ClassTools.getClassBaseName(getName());
    }

    /**
     * @return simple base name of class (removing array part)
     */
    public String getSimpleBaseName() {
        return ClassTools.getClassSimpleBaseName(getName());
    }

    @Override
    public String getTypedName() {
        return getName();
    }

    @Override
    public ClassDef getImplementingClass() {
        return this;
    }

    @Override
    public BaseDef getParent() {
        return getDeclaringPackage();
    }

    @Override
    public BaseDef getDeclaring() {
        // A nested class reports its declaring class and a top-level class its package, whereas
        // getParent always gives the package.
        return getDeclaringClass() != null ? getDeclaringClass() : getDeclaringPackage();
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
    public ReflectSignature.GenericClassType getGenericType() {
        return (ReflectSignature.GenericClassType) super.getGenericType();
    }

    @Override
    String doGetGenericSignature() {
        // Reads straight from ctClass, so it needs a bytecode definition to be present.
        return ctClass.getGenericSignature();
    }

    @Override
    public FilePath getRelativePath() {
        // No class type means no bytecode definition, and arrays and primitives have no class file
        // of their own, so all of these yield null; other classes map their name to a class-file
        // path.
        ClassType ct = getClassType();
        if (ct == null) return null;
        switch (ct) {
        case ARRAY:
        case PRIMITVE:
            return null;
        }
        String path = ClassTools.getClassFileFromClass(getName());
        return FilePath.of(path);
    }

    @Override
    public ModuleDef getModule() {
        return getDeclaringModule();
    }

    boolean isValid() {
        // Returns true whenever the assertion holds, so callers can write assert isValid(); the
        // rule is that a LOCAL or HIERARCHY class must have its ctClass.
        assert (loadingState != LoadingState.LOCAL && loadingState != LoadingState.HIERARCHY) || ctClass != null;
        return true;
    }

    public ClassType getClassType() {
        // Null without bytecode, which makes toString print only the name for classes that are
        // just referenced.
        return ctClass != null ? JavassistTools.getClassType(ctClass) : null;
    }

    public NestedClassType getNestedClassType() {
        return ctClass != null ? JavassistTools.getNestedClassType(ctClass) : null;
    }

// Source definition

    @Override
    public Node getSourceDefinition() {
        return classDecl.get();
    }

    /**
     * Runs as the classDecl initializer: it has the source loader attach source for this class and
     * then returns what classDecl holds afterwards, so the result depends on attachSource having
     * filled that cache.
     */
    Node initSourceDefinition() {
        getApplicationSourceLoader().attachSource(this);
        return classDecl.get();
    }

    @Override
    public void releaseSourceDefinition() {
        // Cascades to every field and method, so the next source request on any of them goes back
        // to the source loader.
        classDecl.reset();

        fields.forEach(FieldDef::releaseSourceDefinition);
        methods.forEach(MethodDef::releaseSourceDefinition);
    }

    /**
     * This and the next two accessors return the same source node only when it has the matching
     * kind, else null, so at most one of them is non-null.
     */
    public TypeDeclaration<?> getTypeDeclaration() {
        Node decl = getSourceDefinition();
        return decl instanceof TypeDeclaration ? (TypeDeclaration<?>) decl : null;
    }

    public ObjectCreationExpr getObjectCreationExpr() {
        Node decl = getSourceDefinition();
        return decl instanceof ObjectCreationExpr ? (ObjectCreationExpr) decl : null;
    }

    public PackageDeclaration getPackageDeclaration() {
        Node decl = getSourceDefinition();
        return decl instanceof PackageDeclaration ? (PackageDeclaration) decl : null;
    }

    public boolean isArrayClass() {
        return ClassTools.isArrayClass(this.name);
    }

    public boolean isPrimitiveClass() {
        return ClassTools.isPrimitiveClass(this.name);
    }

    /**
     * @return component type of this array class
     */
    public ClassDef getArrayComponentType() {
        // Also null when no ctClass is set, because getClassType is then null.
        if (getClassType() == ClassType.ARRAY) {
            return getApplicationLoader().getArrayComponentType(this);
        } else {
            return null;
        }
    }

    // Loading

    /**
     * @return true if loading done
     */
    public boolean isLoadingDone() {
        // Kept apart from loadingState; the two are separate fields.
        return loadingDone;
    }

    public LoadingState getLoadingState() {
        return loadingState;
    }

// Info

    public boolean isPackageInfo() {
        // Compares the simple name, so a class named a.b.package-info matches.
        return "package-info".equals(getSimpleName());
    }

    public boolean isModuleInfo() {
        return "module-info".equals(getSimpleName());
    }

    // Annotation

    /**
     * Default annotation value for annotation interfaces.
     */
    public AnnotationDef getDefaultAnnotation() {
        return defaultAnnotation.get();
    }

    AnnotationDef initDefaultAnnotation() {
        // Only annotation types ask the loader; for other types null is cached, and release resets
        // this cache so it is computed again.
        if (getClassType() == ClassType.ANNOTATION) {
            return getApplicationLoader().getDefaultAnnotation(this);
        } else {
            return null;
        }
    }

// Hierarchy

    /**
     * @return superclass or null
     */
    public ClassDef getSuperclass() {
        // This and the other hierarchy getters each compute their value once through the
        // application loader and keep it, because release does not reset these caches.
        return superclass.get();
    }

    ClassDef initSuperclass() {
        return getApplicationLoader().getSuperclass(this);
    }

    /**
     * @return interfaces of this class
     */
    public IList<ClassDef> getInterfaces() {
        return interfaces.get();
    }

    IList<ClassDef> initInterfaces() {
        return getApplicationLoader().getInterfaces(this);
    }

    /**
     * @return all super classes, starting with this class
     */
    public IList<ClassDef> getAllClasses() {
        return allClasses.get();
    }

    IList<ClassDef> initAllClasses() {
        return getApplicationLoader().getAllClasses(this);
    }

    /**
     * @return all interfaces of this class, starting with interfaces of this class
     */
    public IList<ClassDef> getAllInterfaces() {
        return allInterfaces.get();
    }

    IList<ClassDef> initAllInterfaces() {
        return getApplicationLoader().getAllInterfaces(this);
    }

    /**
     * @return all super classes and interfaces, starting with this class
     */
    public IList<ClassDef> getAllTypes() {
        return allTypes.get();
    }

    IList<ClassDef> initAllTypes() {
        return getApplicationLoader().getAllTypes(this);
    }

    /**
     * @return true if instance of given class is assignable to this class
     */
    public boolean isAssignable(ClassDef cd) {
        return getApplicationLoader().isAssignable(this, cd);
    }

    /**
     * @return true if given class is assignable to this class
     */
    public boolean isInstance(ClassDef cd) {
        return getApplicationLoader().isInstance(this, cd);
    }

// Other

    @Override
    public CtClass getBytecodeDefinition() {
        return ctClass;
    }

    public CtClass getCtClass() {
        return ctClass;
    }

    public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
        return accessClasses;
    }

    public Set<ClassDef> getAccessedClasses() {
        // Distinct key2 values of this class's access set: each class it accesses appears once.
        return getAccessClasses().getDistinctKeys2();
    }

    // Client

    public Key2Set<AccessClass, ClassDef, ClassDef> getClientAccess() {
        // Selects, from the application-wide set, the accesses whose accessed class is this one;
        // getClientClasses then takes their accessing classes through getAllKeys1, not a distinct
        // view.
        return getApplication().getAccessClasses().getAllByKey2(this);
    }

    public IList<ClassDef> getClientClasses() {
        return getClientAccess().getAllKeys1();
    }

// Members

    public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers() {
        // A new set on each call, merging field accesses and then method accesses gathered from
        // each method; changing it does not affect this class.
        Key2Set<AccessMember, MethodDef, MemberDef> ams = MethodDef.createAccessMemberSet();
        ams.addAll(getAccessFields());
        ams.addAll(getAccessMethods());
        return ams;
    }

    public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
        Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
        for (MethodDef md: methods) {
            afs.addAll(md.getAccessFields());
        }
        return afs;
    }

    public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
        Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
        for (MethodDef md: methods) {
            ams.addAll(md.getAccessMethods());
        }
        return ams;
    }

    // Classes

    public IList<ClassDef> getDeclaredClasses() {
        return getApplication().getClassesDeclaredInClass(this);
    }

    // Methods

    public Key2List<MethodDef, String, String> getMethodDefs() {
        return this.methods;
    }

    public Key2List<MethodDef, String, String> getDeclaredMethods() {
        // crop yields an empty list with the same key setup, so the filtered result keeps lookups
        // by typed name and by name; getDeclaredConstructors does the same with a constructor
        // filter added.
        Key2List<MethodDef, String, String> ms = this.methods.crop();
        ms.addAll(this.methods.filter(m -> m.isDeclared()));
        return ms;
    }

    public Key2List<MethodDef, String, String> getDeclaredConstructors() {
        Key2List<MethodDef, String, String> ms = this.methods.crop();
        ms.addAll(this.methods.filter(m -> m.isDeclared() && m.isConstructor()));
        return ms;
    }

    public MethodDef getDefaultConstructor() {
        // Builds a new AnalyzerClasses helper on each call and asks it for a possible default
        // constructor.
        return new AnalyzerClasses(this).getPossibleDefaultConstructor();
    }

    /**
     * @param typedName method name with types
     * @return method or null
     */
    public MethodDef getMethodByTypedName(String typedName) {
        return this.methods.getByKey1(typedName);
    }

    /**
     * @param name method name
     * @return method or null
     */
    public MethodDef getMethodByName(String name) {
        // Fails the check when the name is overloaded, e.g. foo(int) and foo(String) give two
        // entries; with no match, peek gives null.
        IList<MethodDef> mds = this.methods.getAllByKey2(name);
        CheckTools.check(mds.size() <= 1, "Multiple methods with name {}", name);
        return mds.peek();
    }

    public MethodDef getMethod(String name, String javaSignature) {
        // Builds the same typed-name form that the methods list uses as its key1.
        String typedName = MethodDef.buildTypedName(name, javaSignature);
        return getMethodByTypedName(typedName);
    }

    public MethodDef getMethodByParameters(String name, ClassDef... parameterTypes) {
        String typedName = MethodDef.buildTypedName(name, parameterTypes);
        return getMethodByTypedName(typedName);
    }

    /**
     * Returns the existing entry for this typed name, so repeated calls do not add duplicates;
     * this relies on the new MethodDef's getTypedName matching buildTypedName(name, javaSig).
     */
    MethodDef getOrCreateMethodDef(String name, String javaSig) {
        MethodDef methodDef = getMethod(name, javaSig);
        if (methodDef == null) {
            methodDef = new MethodDef(this, name, javaSig);
            this.methods.add(methodDef);
        }
        return methodDef;
    }

    // Fields

    public Key1List<FieldDef, String> getFieldDefs() {
        return this.fields;
    }

    public Key1List<FieldDef, String> getDeclaredFields() {
        Key1List<FieldDef, String> fs = this.fields.crop();
        fs.addAll(this.fields.filter(f -> f.isDeclared()));
        return fs;
    }

    public FieldDef getField(String name) {
        return fields.getByKey1(name);
    }

    /**
     * Lookup is by name only, so javaSig matters only on creation; an existing field with that
     * name is returned even if its signature differs.
     */
    FieldDef getOrCreateFieldDef(String name, String javaSig) {
        FieldDef fieldDef = getField(name);
        if (fieldDef == null) {
            fieldDef = new FieldDef(this, name, javaSig);
            fields.add(fieldDef);
        }
        return fieldDef;
    }

// Extra methods for Java definitions

    public String format(boolean useSimpleName) {
        return useSimpleName ? getSimpleName() : getName();
    }

    @Override
    public String toString() {
        // Prefixes the class type and a space when it is known, with an empty default when it is
        // null, so a referenced-only class prints as its bare name.
        String str = ObjectTools.toString(getClassType(), "");
        if (! str.isEmpty()) str += " ";
        return str + format(false);
    }

}
