package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextCaseTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;

/**
 * A class of the analyzed application. It is declared when its CtClass is set, or merely
 * referenced when only the name is known. Most queries return null or an empty list for referenced
 * classes.
 */
public class ClassDef extends ModifierDef implements PackageMember, IResourceDef, IAnnotatedElement {

	String location;

	CtClass ctClass;
	LoadingState loadingState;
	boolean loadingDone;

	/**
	 * Indexed both by the accessing and by the accessed class, so lookups work in either
	 * direction.
	 */
	Key2Set<AccessClass, ClassDef, ClassDef> accessClasses = createAccessClassSet();

	/**
	 * The full name is the primary key and must be unique, so overloads can coexist. The plain
	 * name is a secondary key and may repeat across overloads.
	 */
	Key2List<MethodDef, String, String> methods = createMethodList();
	/**
	 * The field name is the primary key, so a class holds at most one FieldDef per name.
	 */
	Key1List<FieldDef, String> fields = createFieldList();

	static Key2List<MethodDef, String, String> createMethodList() {
		return new Key2List.Builder<MethodDef, String, String>().
			withPrimaryKey1Map(MethodDef::getFullName).
			withKey2Map(MethodDef::getName).
			build();
	}

	static Key1List<FieldDef, String> createFieldList() {
		return new Key1List.Builder<FieldDef, String>().
			withPrimaryKey1Map(FieldDef::getName).
			build();
	}

	static Key2Set<AccessClass, ClassDef, ClassDef> createAccessClassSet() {
		return new Key2Set.Builder<AccessClass, ClassDef, ClassDef>().
			withKey1Map(AccessClass::getAccessingClass).
			withKey2Map(AccessClass::getAccessedClass).
			build();
	}

	/**
	 * Same layout as createMethodList, but keyed by typed names instead of plain names.
	 */
	static Key2List<MethodDef, String, String> createMethodListFull() {
		return new Key2List.Builder<MethodDef, String, String>().
			withPrimaryKey1Map(MemberDef::getFullTypedName).
			withKey2Map(MemberDef::getTypedName).
			build();
	}

	static Key1List<FieldDef, String> createFieldListFull() {
		return new Key1List.Builder<FieldDef, String>().
			withPrimaryKey1Map(MemberDef::getTypedName).
			build();
	}

	public ClassDef(PackageDef pkg, ClassDef cls, String name) {
		super(pkg, cls, name);
	}

	@Override
	public String getTypeName() {
		return "class";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSimpleName() {
		return ClassTools.getLocalNameByDot(getName());
	}

	@Override
	public String getFullName() {
		return getName();
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public BaseDef getParent() {
		return getPackageDef();
	}

	@Override
	public BaseDef getDeclaring() {
		// A nested class is declared by its enclosing class; a top-level class is declared by its
		// package.
		return getClassDef() != null ? getClassDef() : getPackageDef();
	}

	@Override
	public ApplicationDef getApplication() {
		// The cast fails if the module's parent is not an ApplicationDef.
		return (ApplicationDef) getModuleDef().getParent();
	}

	/*
	 * Generics signature example:
	 * java.util.List<T:Ljava/lang/Object;>Ljava/lang/Object;Ljava/util/Collection<TT;>;
	 */

	@Override
	public ReflectSignature.GenericClassType getGenericType() {
		ReflectSignature.GenericClassType gct = JavassistTools.getGenericClassType(getCtClass());
		return gct;
	}

	boolean isValid() {
		// Rule: LOCAL and HIERARCHY require a CtClass. This method always returns true, so the
		// check only runs when assertions are enabled.
		assert (loadingState != LoadingState.LOCAL && loadingState != LoadingState.HIERARCHY) || ctClass != null;
		return true;
	}

	public ClassType getClassType() {
		return ctClass != null ? JavassistTools.getClassType(ctClass) : null;
	}

	public boolean isLoadingDone() {
		return loadingDone;
	}

	public ClassDef setLoadingDone(boolean loadingDone) {
		this.loadingDone = loadingDone;
		return this;
	}

	public LoadingState getLoadingState() {
		return loadingState;
	}

	public ClassDef setLoadingState(LoadingState state) {
		loadingState = state;
		return this;
	}

	public boolean isPackageInfo() {
		return "package-info".equals(getSimpleName());
	}

	public boolean isArrayClass() {
		// Array class names carry brackets, e.g. "int[]" counts as an array and has base name
		// "int".
		return name.lastIndexOf('[') != -1;
	}

	public String getBaseName() {
		int pos = name.lastIndexOf('[');
		return pos != -1 ? name.substring(0, pos) : name;
	}

	public String getSimpleBaseName() {
		return ClassTools.getLocalNameByDot(getBaseName());
	}

	/**
	 * The name feeds equals and hashCode and the application's class index. The entry must be
	 * removed before renaming and re-added after, or the index keeps a stale key.
	 */
	public void setName(String name) {
		getApplication().classes.remove(this);
		this.name = name;
		getApplication().classes.add(this);
	}

	// --- Interfaces ---

	public ClassDef getSuperclass() {
		if (ctClass != null) {
			JavassistImpl.ReferencedCtClass rc = JavassistTools.getRefSuperclass(ctClass);
			if (rc != null) {
				String c = rc.getClassReference();
				// The superclass is resolved through the application by name. The result is null
				// when the reference cannot be resolved.
				return toClassDef(c);
			}
		}
		return null;
	}

	public IList<ClassDef> getInterfaces() {
		if (ctClass != null) {
			IList<String> cs = JavassistTools.getRefInterfaces(ctClass).getClassReferences();
			return toClassDefs(cs);
		}
		// A merely referenced class yields an empty list, never null.
		return GapList.create();
	}

	/**
	 * Returns all interfaces implemented by this type (supertype interfaces are included).
	 */
	public IList<ClassDef> getAllInterfaces() {
		return ANALYZER_REFLECT.getAllInterfaces(this).getClassObjects();
	}

	public IList<ClassDef> getAllTypes() {
		if (ctClass != null) {
			IList<String> cs = JavassistTools.getRefAllTypes(ctClass).getClassReferences();
			return toClassDefs(cs);
		}
		return GapList.create();
	}

	IList<ClassDef> toClassDefs(IList<String> cs) {
		IList<ClassDef> cds = GapList.create();
		for (String c : cs) {
			ClassDef cd = toClassDef(c);
			// References that cannot be resolved are dropped, so the result may be shorter than
			// the input.
			if (cd != null) cds.add(cd);
		}
		return cds;
	}

	ClassDef toClassDef(String c) {
		return c != null ? getApplication().getClassDef(c) : null;
	}

	// --- Fields, methods and annotations ---

	/**
	 * Returns whether class is based on declaration or just a reference.
	 *
	 * @return true if CtClass is set
	 */
	@Override
	public boolean isDeclared() {
		return ctClass != null;
	}

	@Override
	public CtClass getDeclaration() {
		return ctClass;
	}

	public CtClass getCtClass() {
		return ctClass;
	}

	public void setCtClass(CtClass ctClass) {
		this.ctClass = ctClass;
		if (ctClass != null) {
			// Passing null clears the declaration but keeps the modifiers read earlier.
			modifiers = JAVASSIST_REFLECT.getClassModifiers(ctClass);
		}
	}

	public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
		return accessClasses;
	}

	/**
	 * Returns all class members (fields/methods) accessed by this class.
	 *
	 * @return list of class members accessed by this class
	 */
	public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers() {
		// Builds a new set on every call from the accesses of all methods; changing it does not
		// affect the class.
		Key2Set<AccessMember, MethodDef, MemberDef> ams = MethodDef.createAccessMemberSet();
		ams.addAll(getAccessFields());
		ams.addAll(getAccessMethods());
		return ams;
	}

	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		for (MethodDef md : methods) {
			afs.addAll(md.getAccessFields());
		}
		return afs;
	}

	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
		for (MethodDef md : methods) {
			ams.addAll(md.getAccessMethods());
		}
		return ams;
	}

	public IList<FieldDef> getAccessibleFields(ClassDef caller) {
		Access scope = ANALYZER_REFLECT.getAccessScope(caller, this);
		return getFieldDefs().filteredList(fd -> fd.getAccess().canAccessFrom(scope));
	}

	public IList<MethodDef> getAccessibleMethods(ClassDef caller) {
		Access scope = ANALYZER_REFLECT.getAccessScope(caller, this);
		return getMethodDefs().filteredList(md -> md.getAccess().canAccessFrom(scope));
	}

	public Key2Set<AccessClass, ClassDef, ClassDef> getClientAccess() {
		return getApplication().getAccessClasses().getAllByKey2(this);
	}

	public IList<ClassDef> getClientClasses() {
		return getClientAccess().getAllKeys1();
	}

	public IList<ClassDef> getDeclaredClasses() {
		return getApplication().getClassesDeclaredInClass(this);
	}

	/**
	 * Returns all methods of this class, whether declared or just referenced.
	 *
	 * @return list of methods
	 */
	public Key2List<MethodDef, String, String> getMethodDefs() {
		return methods;
	}

	public Key2List<MethodDef, String, String> getDeclaredMethods() {
		// crop gives an empty list with the same key configuration, so the result is still indexed
		// by full and plain name.
		Key2List<MethodDef, String, String> ms = methods.crop();
		ms.addAll(methods.filteredList(m -> m.isDeclared()));
		return ms;
	}

	public MethodDef getMethodByFullName(String fullName) {
		return methods.getByKey1(fullName);
	}

	public MethodDef getMethodByName(String name) {
		IList<MethodDef> mds = methods.getAllByKey2(name);
		// Fails when the name is overloaded. When no method has that name, peek yields null.
		CheckTools.check(mds.size() <= 1, "Multiple methods with name {}", name);
		return mds.peek();
	}

	public MethodDef getMethod(String name, String javaSignature) {
		String fullName = MethodDef.buildFullName(name, javaSignature);
		return getMethodByFullName(fullName);
	}

	public MethodDef getMethodByParameters(String name, ClassDef... parameterTypes) {
		String fullName = MethodDef.buildFullName(name, parameterTypes);
		return getMethodByFullName(fullName);
	}

	MethodDef getOrCreateMethodDef(String name, String signature) {
		MethodDef methodDef = getMethod(name, signature);
		// Creating only on a miss keeps a single MethodDef per full name.
		if (methodDef == null) {
			methodDef = new MethodDef(this, name, signature);
			methods.add(methodDef);
		}
		return methodDef;
	}

	/**
	 * Returns all fields of this class.
	 *
	 * @return list of fields
	 */
	public Key1List<FieldDef, String> getFieldDefs() {
		return fields;
	}

	public Key1List<FieldDef, String> getDeclaredFields() {
		Key1List<FieldDef, String> fs = fields.crop();
		// A field counts as declared only when its CtField is set.
		fs.addAll(fields.filteredList(f -> f.getCtField() != null));
		return fs;
	}

	public FieldDef getField(String name) {
		return fields.getByKey1(name);
	}

	FieldDef getOrCreateFieldDef(String name, String signature) {
		// Matches by name only. An existing field is returned even if its signature differs from
		// the one given.
		FieldDef fieldDef = getField(name);
		if (fieldDef == null) {
			fieldDef = new FieldDef(this, name, signature);
			fields.add(fieldDef);
		}
		return fieldDef;
	}

	// --- Misc ---

	public String format(boolean useSimpleName) {
		return useSimpleName ? getSimpleName() : getName();
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is module plus name, so equal names in different modules are different classes.
		return ObjectHelper.implEquals(this, obj, ModifierDef::getModuleDef, ClassDef::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, ModifierDef::getModuleDef, ClassDef::getName);
	}

	@Override
	public String toString() {
		// Without a CtClass the class type is null, and only the name is printed, without a type
		// prefix.
		String str = ObjectTools.toString(getClassType(), null);
		if (str != null) {
			str = TextCaseTools.toFirstUpperThenLower(str) + " ";
		} else {
			str = "";
		}
		return str + format(false);
	}

	public enum LoadingState {
		/**
		 * Class was just referenced and not loaded yet. This means, only basic information is available in {@link ClassDef}.
		 */
		REFERENCED,
		/**
		 * Class was loaded and is local. This means, its {@link CtClass} is set.
		 */
		LOCAL,
		/**
		 * Class hierarchy of the class (members of the hierarchy) is included as well.
		 */
		HIERARCHY
	}

}
