package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.CharTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.cache.Cache;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;

/**
 * Java class.
 */
public class ClassDef extends ModifierDef implements PackageMember, IResourceLocation, IAnnotatedElement {
	/** Parent module. */
	ModuleDef parentModule;
	/** Parent package. */
	PackageDef parentPackage;
	/** Defining CtClass if available. */
	CtClass ctClass;
	/** Parsed class declaration if available. */
	Node classDecl;
	/** Location (of java file). */
	FilePath location;
	/** If CtClass and classDecl is loaded when class is added, or just referenced (for invalid classes). */
	LoadingState loadingState;
	/** Whether loading has finished (including hierarchy). */
	boolean loadingDone;

	/** AccessClass's accessed by this class. */
	Key2Set<AccessClass, ClassDef, ClassDef> accessClasses = createAccessClassSet();
	/** MethodDef's. */
	Key2List<MethodDef, String, String> methods = createMethodList();
	/** FieldDef's. */
	Key1List<FieldDef, String> fields = createFieldList();
	/** Default annotation (only available for annotation). */
	Cache<AnnotationDef> defaultAnnotation = Cache.of(this::initDefaultAnnotation);

	/**
	 * States grow in this order: REFERENCED has no CtClass, while LOCAL and HIERARCHY always have
	 * one, as isValid asserts.
	 */
	public enum LoadingState {
		/** Only reference from other class. */
		REFERENCED,
		/** Loaded via CtClass. */
		LOCAL,
		/** Full hierarchy loaded. */
		HIERARCHY
	}

	static Key2List<MethodDef, String, String> createMethodList () {
		// The typed name includes the signature, so it is unique per overload. The plain name is a
		// secondary key that can repeat across overloads.
		return new Key2List.Builder<MethodDef, String, String>().withPrimaryKey1Map(MethodDef::getTypedName).withKey2Map(MethodDef::getName).build();
	}

	static Key1List<FieldDef, String> createFieldList () {
		// Fields have no overloading, so the name alone is the unique key.
		return new Key1List.Builder<FieldDef, String>().withPrimaryKey1Map(FieldDef::getName).build();
	}

	static Key2Set<AccessClass, ClassDef, ClassDef> createAccessClassSet () {
		// Indexed both ways, so lookups work by accessing class and by accessed class.
		return new Key2Set.Builder<AccessClass, ClassDef, ClassDef>().withKey1Map(AccessClass::getAccessingClass).withKey2Map(AccessClass::getAccessedClass).build();
	}

	public ClassDef (ModuleDef mp, PackageDef pd, String name) {
		// No declaring element is passed to the superclass; getDeclaring is worked out from
		// getDeclaringClass or the package.
		super(null /* declaring */, name);
		this.parentModule = mp;
		this.parentPackage = pd;
	}

	@Override
	void release () {
		// Clears the cached default annotation, so the next getDefaultAnnotation recomputes it.
		this.defaultAnnotation.reset();
	}

	@Override
	public String getTypeName () {
		return "class";
	}

	@Override
	public String getName () {
		return this.name;
	}

	@Override
	public String getSimpleName () {
		// For example, "a.Outer$1Local" gives "1Local" here and "Local" after the leading digits
		// are skipped.
		String name = ClassTools.getLocalNameByDotOrDollar(getName());
		// Skip leading digits
		int i = 0;
		while (CharTools.isAsciiDigit(StringTools.charAt(name, i))) {
			i++;
		}
		return name.substring(i);
	}

	public String getNestedName () {
		// Only the dot is used as separator, so "a.Outer$Inner" gives "Outer$Inner".
		return ClassTools.getLocalNameByDot(getName());
	}

	@Override
	public String getTypedName () {
		return getName();
	}

	@Override
	public FilePath getLocation () {
		return this.location;
	}

	@Override
	public BaseDef getParent () {
		return getDeclaringPackage();
	}

	@Override
	public BaseDef getDeclaring () {
		// A nested class is declared by its enclosing class, but getParent still returns the
		// package.
		return getDeclaringClass() != null ? getDeclaringClass() : getDeclaringPackage();
	}

	@Override
	public ModuleDef getDeclaringModule () {
		return this.parentModule;
	}

	/**
	 * Return declaring package.
	 */
	@Override
	public PackageDef getDeclaringPackage () {
		return this.parentPackage;
	}
	
	@Override
	public ReflectSignature.GenericClassType getGenericType () {
	    ReflectSignature.GenericClassType gct = JavassistTools.getGenericClassType(getCtClass());
	    return gct;
	}

	//---------------------------------------------------------------------
	// Load content
	//---------------------------------------------------------------------

	/**
	 * Return whether class is valid or not.
	 */
	boolean isValid () {
		// Loaded states require a CtClass. This is checked only when assertions are enabled.
		if (this.loadingState == LoadingState.LOCAL || this.loadingState == LoadingState.HIERARCHY) {
			assert this.ctClass != null;
		}
		return true;
	}

	public ClassType getClassType () {
		// Note: null if no CtClass is available
		return this.ctClass != null ? JavassistTools.getClassType(this.ctClass) : null;
	}

	public NestedClassType getNestedClassType () {
		// Note: null if no CtClass is available
		return this.ctClass != null ? JavassistTools.getNestedClassType(this.ctClass) : null;
	}

	//---------------------------------------------------------------------
	// Persistent methods
	//---------------------------------------------------------------------

	/**
	 * Return default annotation (only available for annotation).
	 */
	public AnnotationDef getDefaultAnnotation () {
		// Store AnnotationDef for future calls
		return this.defaultAnnotation.get();
	}

	AnnotationDef initDefaultAnnotation () {
		// getClassType is null without a CtClass, so such classes never get a default annotation.
		if (getClassType() == ClassType.ANNOTATION) {
			return getApplicationLoader().getDefaultAnnotation(this);
		} else {
			return null;
		}
	}

	/**
	 * Return whether loading is finished or not.
	 */
	public boolean isLoadingDone () {
		return this.loadingDone;
	}

	ClassDef setLoadingDone (boolean loadingDone) {
		this.loadingDone = loadingDone;
		return this;
	}

	public LoadingState getLoadingState () {
		return this.loadingState;
	}

	ClassDef setLoadingState (LoadingState loadingState) {
		this.loadingState = loadingState;
		return this;
	}

	/**
	 * Return whether class is a package-info class.
	 */
	public boolean isPackageInfo () {
		return "package-info".equals(getSimpleName());
	}

	/**
	 * Return whether class is an array class.
	 */
	public boolean isArrayClass () {
		return ClassTools.isArrayClass(this.name);
	}

	public String getBaseName () {
		return ClassTools.getBaseName(this.name);
	}

	public String getSimpleBaseName () {
		return ClassTools.getLocalNameByDot(getBaseName());
	}

	public void setName (String name) {
		// The class is removed under its old name and re-added under the new one. Renaming it in
		// place would leave the application's collection holding it under a name it no longer has.
		getApplication().classes.remove(this);
		this.name = name;
		getApplication().classes.add(this);
	}

	public ClassDef getSuperclass () {
		if (this.ctClass != null) {
			// Returns null when there is no CtClass or no referenced superclass.
			JavassistImpl.ReferencedCtClass rc = JavassistTools.getRefSuperclass(this.ctClass);
			if (rc != null) {
				String c = rc.getClassReference();
				return toClassDef(c);
			}
		}
		return null;
	}

	public IList<ClassDef> getInterfaces () {
		if (this.ctClass != null) {
			IList<String> cs = JavassistTools.getRefInterfaces(this.ctClass).getClassReferences();
			return toClassDefs(cs);
		} else {
			// Returns an empty list, not null, when no CtClass is loaded.
			return GapList.create();
		}
	}

	/**
	 * Return all interfaces (includes inherited ones).
	 */
	public IList<ClassDef> getAllInterfaces () {
		return ANALYZER_REFLECT.getAllInterfaces(this).getClassObjects();
	}

	/**
	 * Return all super classes/interfaces (includes inherited ones).
	 */
	public IList<ClassDef> getAllTypes () {
		if (this.ctClass != null) {
			IList<String> cs = JavassistTools.getRefAllTypes(this.ctClass).getClassReferences();
			return toClassDefs(cs);
		} else {
			return GapList.create();
		}
	}

	IList<ClassDef> toClassDefs (IList<String> cs) {
		IList<ClassDef> cds = GapList.create();
		for (String c : cs) {
			ClassDef cd = toClassDef(c);
			// References the application cannot resolve are dropped, so the result can be shorter
			// than the input.
			if (cd != null) {
				cds.add(cd);
			}
		}
		return cds;
	}

	ClassDef toClassDef (String c) {
		return c != null ? getApplication().getClassDef(c) : null;
	}

	//---------------------------------------------------------------------
	// Definition methods
	//---------------------------------------------------------------------

	@Override
	public CtClass getBytecodeDefinition () {
		return this.ctClass;
	}

	@Override
	public Node getSourceDefinition () {
		return this.classDecl;
	}

	public Node getClassDeclaration () {
		return this.classDecl;
	}

	public void setClassDeclaration (Node type) {
		this.classDecl = type;
	}

	public CtClass getCtClass () {
		return this.ctClass;
	}

	//---------------------------------------------------------------------
	// Other methods
	//---------------------------------------------------------------------

	/**
	 * Return classes which are access by this class.
	 */
	public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses () {
		return this.accessClasses;
	}

	/**
	 * Get members accessed by the methods of this class.
	 */
	public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers () {
		// A fresh combined set, fields first and then methods; changing it does not affect the
		// class.
		Key2Set<AccessMember, MethodDef, MemberDef> ams = MethodDef.createAccessMemberSet();
		ams.addAll(getAccessFields());
		ams.addAll(getAccessMethods());
		return ams;
	}

	/**
	 * Get fields accessed by the methods of this class.
	 */
	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields () {
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		// Aggregates the access sets of every method currently registered, declared or not.
		for (MethodDef md : this.methods) {
			afs.addAll(md.getAccessFields());
		}
		return afs;
	}

	/**
	 * Get methods accessed by the methods of this class.
	 */
	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods () {
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
		for (MethodDef md : this.methods) {
			ams.addAll(md.getAccessMethods());
		}
		return ams;
	}

	/**
	 * Get fields which are accessible for a given caller.
	 *
	 * @return fields
	 */
	public IList<FieldDef> getAccessibleFields (ClassDef caller) {
		// The scope is computed once for the caller and then applied to every field.
		Access scope = ANALYZER_REFLECT.getAccessScope(caller, this);
		return getFieldDefs().filteredList(fd -> fd.getAccess().canAccessFrom(scope));
	}

	/**
	 * Get methods which are accessible for a given caller.
	 *
	 * @return methods
	 */
	public IList<MethodDef> getAccessibleMethods (ClassDef caller) {
		Access scope = ANALYZER_REFLECT.getAccessScope(caller, this);
		return getMethodDefs().filteredList(md -> md.getAccess().canAccessFrom(scope));
	}

	/**
	 * Return AccessClass were this class is accessed by another class.
	 *
	 * @return classes which access this class
	 */
	public Key2Set<AccessClass, ClassDef, ClassDef> getClientAccess () {
		return getApplication().getAccessClasses().getAllByKey2(this);
	}

	/**
	 * Return classes were this class is accessed by another class.
	 *
	 * @return classes which access this class
	 */
	public IList<ClassDef> getClientClasses () {
		return getClientAccess().getAllKeys1();
	}

	/**
	 * Get declared classes.
	 */
	public IList<ClassDef> getDeclaredClasses () {
		return getApplication().getClassesDeclaredInClass(this);
	}

	/**
	 * Get methods.
	 */
	public Key2List<MethodDef, String, String> getMethodDefs () {
		return this.methods;
	}

	/**
	 * Get declared methods.
	 */
	public Key2List<MethodDef, String, String> getDeclaredMethods () {
		// crop gives an empty list with the same key setup, so the result still supports lookups
		// by both keys.
		Key2List<MethodDef, String, String> ms = this.methods.crop();
		ms.addAll(this.methods.filteredList(m -> m.isDeclared()));
		return ms;
	}

	/**
	 * Get method by typed name (null if method does not exist).
	 */
	public MethodDef getMethodByTypedName (String typedName) {
		return this.methods.getByKey1(typedName);
	}

	/**
	 * Get method by only name (null if method does not exist).
	 */
	public MethodDef getMethodByName (String name) {
		IList<MethodDef> mds = this.methods.getAllByKey2(name);
		// Fails when the name is overloaded; use getMethod or getMethodByTypedName for overloads.
		// With no match, peek returns null.
		CheckTools.check(mds.size() <= 1, "Multiple methods with name {}", name);
		return mds.peek();
	}
	
	/**
	 * Get method by name and signature.
	 */
	public MethodDef getMethod (String name, String javaSignature) {
		String typedName = MethodDef.buildTypedName(name, javaSignature);
		return getMethodByTypedName(typedName);
	}

	/**
	 * Get method by name and parameters.
	 */
	public MethodDef getMethodByParameters (String name, ClassDef... parameterTypes) {
		String typedName = MethodDef.buildTypedName(name, parameterTypes);
		return getMethodByTypedName(typedName);
	}

	/**
	 * Get method. If it does not exist, it gets created.
	 */
	MethodDef getOrCreateMethodDef (String name, String javaSig) {
		// Looked up by the typed name, so each overload gets its own MethodDef.
		MethodDef methodDef = getMethod(name, javaSig);
		if (methodDef == null) {
			methodDef = new MethodDef(this, name, javaSig);
			this.methods.add(methodDef);
		}
		return methodDef;
	}

	/**
	 * Get fields.
	 */
	public Key1List<FieldDef, String> getFieldDefs () {
		return this.fields;
	}

	/**
	 * Get declared fields.
	 */
	public Key1List<FieldDef, String> getDeclaredFields () {
		Key1List<FieldDef, String> fs = this.fields.crop();
		fs.addAll(this.fields.filteredList(f -> f.isDeclared()));
		return fs;
	}

	/**
	 * Get field by name.
	 */
	public FieldDef getField (String name) {
		return this.fields.getByKey1(name);
	}

	/**
	 * Get field. If it does not exist, it gets created.
	 */
	FieldDef getOrCreateFieldDef (String name, String signature) {
		// Looked up by name only. If the field exists, it is returned unchanged and the given
		// signature is ignored.
		FieldDef fieldDef = getField(name);
		if (fieldDef == null) {
			fieldDef = new FieldDef(this, name, signature);
			this.fields.add(fieldDef);
		}
		return fieldDef;
	}

	//---------------------------------------------------------------------
	// Display methods
	//---------------------------------------------------------------------

	public String format (boolean useSimpleName) {
		return useSimpleName ? getSimpleName() : getName();
	}

	@Override
	public String toString () {
		// Without a CtClass the type prefix and its trailing space are left out, leaving only the
		// name.
		String str = ObjectTools.toString(getClassType(), "");
		if (!str.isEmpty()) {
			str += " ";
		}
		return str + format(false);
	}
}
