package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassLoaderTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IClassRefType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IMethodType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClasses;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationParameter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationSet;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationVal;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationsIterator;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl.ReferencedCtClass;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl.ReferencedCtClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection.ReferencedClassDef;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Responsible for loading an application.
 */
public class ApplicationLoader {

	/**
	 * Resolves class valued annotation parameters to ClassDef instances.
	 */
	static class GetReferencedAnnotationsDef extends ReflectAnnotations.GetReferencedAnnotations<ClassDef> {
		ApplicationLoader loader;
		ModuleDef module;

		GetReferencedAnnotationsDef(ClassDef cd) {
			// Loader and module are captured once, so every class reference is resolved relative
			// to the module declaring cd.
			loader = cd.getApplicationLoader();
			module = cd.getDeclaringModule();
		}

		@Override
		public ClassDef getAnnotationClass(IClassRefType<?> type, Object value) {
			String c = type.getClassName();
			// Only parameters of type java.lang.Class resolve to a ClassDef. Any other parameter
			// type yields null.
			if ("java.lang.Class".equals(c)) {
				// A value may already be a ClassDef, a class name or a Class object. Any other
				// value type raises an error.
				if (value instanceof ClassDef) {
					return (ClassDef) value;
				}
				String cn;
				if (value instanceof String) {
					cn = (String) value;
				} else if (value instanceof Class) {
					cn = ReflectTools.getName((Class<?>) value);
				} else {
					throw CheckTools.error("Unexpected type: {}", ObjectTools.getClass(value));
				}
				return loader.getOrCreateClassFromModule(module, cn);
			}
			return null;
		}
	}

	static final Logger LOG = LogbackTools.getLogger();

	/** Reflection implementation */
	static final JavassistImpl javassistReflection = new JavassistImpl();

	/** JavaAnalyzer */
	JavaAnalyzer javaAnalyzer;

	/** ApplicationSourceLoader */
	ApplicationSourceLoader applicationSourceLoader;

	/** Load classes on demand */
	boolean loadOnDemand = true;

	/** Load generic type information */
	boolean handleGenerics = true;

	/** Load annotations */
	boolean handleAnnotations = true;

	/** Load declared or inherited annotations */
	boolean handleDeclaredAnnotations = true;

	/** Age of application model; incremented for every modification */
	int age;

	/**
	 * Keyed by base name, so several array classes can wait on the same base class.
	 */
	Key1List<ClassDef, String> arrayClassesInDefaultModule = new Key1List.Builder<ClassDef, String>().withKey1Map(ClassDef::getBaseName).build();

	public ApplicationLoader(JavaAnalyzer javaAnalyzer) {
		this.javaAnalyzer = CheckTools.checkNonNull(javaAnalyzer);
	}
	
	/**
	 * Must run after the analyzer has its source loader. The flags are copied once, so later
	 * changes on the analyzer are not seen here. loadOnDemand is not copied.
	 */
	void init() {
		applicationSourceLoader = javaAnalyzer.applicationSourceLoader;
		handleAnnotations = javaAnalyzer.handleAnnotations;
		handleGenerics = javaAnalyzer.handleGenerics;
		handleDeclaredAnnotations = javaAnalyzer.handleDeclaredAnnotations;
	}
	
	JavaAnalyzer getJavaAnalyzer() {
		return javaAnalyzer;
	}

	ApplicationSourceLoader getApplicationSourceLoader() {
		return applicationSourceLoader;
	}

	/**
	 * Get age of application model.
	 * The age is incremented for every modification.
	 * 
	 * @return age
	 */
	int getAge() {
		return age;
	}

	/**
	 * Increments age of application model.
	 * Needs to be called on each modification.
	 */
	void incAge() {
		age++;
	}

	/**
	 * Registers an array class which has been placed in the default module,
	 * so that it can be moved to the module of its base class later on.
	 * 
	 * @param cd ClassDef
	 */
	void registerArrayClass(ClassDef cd) {
		// Precondition: only arrays that were placed in the default module may be registered.
		// Others would never be moved.
		assert cd.getDeclaringModule().isDefaultModule();
		arrayClassesInDefaultModule.add(cd);
	}

	/**
	 * When for a ClassDef a declaring module is found which is not the default module,
	 * all registered array classes having this class as base class are moved
	 * to this module.
	 * 
	 * @param cd ClassDef
	 */
	void resolveArrayClasses(ClassDef cd) {
		assert !cd.getDeclaringModule().isDefaultModule();
		// Removes every waiting array whose base name matches, e.g. both one- and two-dimensional
		// arrays of the same base. Removed entries are not looked at again.
		IList<ClassDef> cds = arrayClassesInDefaultModule.removeAllByKey1(cd.getBaseName());
		cds.forEach(c -> c.parentModule = cd.parentModule);
	}

	/**
	 * Clears the list of registered array classes.
	 * 
	 * @param cd ClassDef (not used)
	 */
	void releaseArrayClasses(ClassDef cd) {
		arrayClassesInDefaultModule.clear();
	}

	/**
	 * Get an existing ModuleDef for the given module directory or create a new one and add
	 * it to the given application.
	 * 
	 * @param ad ApplicationDef
	 * @param name the name of the module
	 * @param moduleDir module directory to create ModuleDef for (a .jar or a directory)
	 * @return ModuleDef for given module directory
	 */
	public ModuleDef getOrCreateModule(ApplicationDef ad, String name, String moduleDir) {
		// Modules are keyed by directory. For an existing module the given name is ignored.
		ModuleDef ud = ad.modules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new ModuleDef(ad, name, moduleDir);
			ad.modules.add(ud);
			incAge();
		}
		return ud;
	}

	/**
	 * Get an existing ResourceModuleDef for the given module directory or create a new one and add
	 * it to the given application.
	 * 
	 * @param ad ApplicationDef
	 * @param name the name of the module
	 * @param moduleDir module directory to create ResourceModuleDef for (a .jar or a directory)
	 * @return ResourceModuleDef for given module directory
	 */
	public ResourceModuleDef getOrCreateResourceModule(ApplicationDef ad, String name, String moduleDir) {
		ResourceModuleDef ud = ad.resourceModules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new ResourceModuleDef(ad, name, moduleDir);
			ad.resourceModules.add(ud);
			incAge();
		}
		return ud;
	}

	/**
	 * Get an existing SourceModuleDef for the given module directory or create a new one and add
	 * it to the given application.
	 * 
	 * @param ad ApplicationDef
	 * @param name the name of the module
	 * @param moduleDir module directory to create SourceModuleDef for (a .jar or a directory)
	 * @return SourceModuleDef for given module directory
	 */
	public SourceModuleDef getOrCreateSourceModule(ApplicationDef ad, String name, String moduleDir) {
		SourceModuleDef ud = ad.sourceModules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new SourceModuleDef( ad, name, moduleDir);
			ad.sourceModules.add(ud);
			incAge();
		}
		return ud;
	}

	/**
	 * Get an existing ResourceDef for the given source file or create a new one and add
	 * it to the application of the given module.
	 *
	 * @param od ResourceModuleDef
	 * @param relSourceFile the source file to create ResourceDef for
	 * @return ResourceDef for given source file
	 */
	public ResourceDef getOrCreateResource(ResourceModuleDef od, String relSourceFile) {
		ApplicationDef ad = od.getApplication();
		// Resources are keyed by relative path across the whole application. The same path in a
		// second module returns the def bound to the first module.
		ResourceDef rd = ad.resources.getByKey1(relSourceFile);
		if (rd == null) {
			rd = new ResourceDef(od, relSourceFile);
			ad.resources.add(rd);
			incAge();
		}
		return rd;
	}

	/**
	 * Get an existing SourceDef for the given source file or create a new one and add
	 * it to the application of the given module.
	 *
	 * @param od SourceModuleDef
	 * @param relSourceFile the source file to create SourceDef for
	 * @return SourceDef for given source file
	 */
	public SourceDef getOrCreateSource(SourceModuleDef od, String relSourceFile) {
		ApplicationDef ad = od.getApplication();
		// Sources are keyed by relative path across the whole application. The same path in a
		// second module returns the def bound to the first module.
		SourceDef sd = ad.sources.getByKey1(relSourceFile);
		if (sd == null) {
			sd = new SourceDef(od, relSourceFile);
			ad.sources.add(sd);
			incAge();
		}
		return sd;
	}

	/**
	 * Get an existing ClassDef with the given class name or create a new one for
	 * the given class name and add it to the application of the given module (including packages and parent packages,
	 * if they do not exist yet).
	 * <p>
	 * If the class name indicates an array class, it is checked whether a ClassDef for the base class
	 * already exists. If so, its declaring module is used as parent module for the array class.
	 * Otherwise the default module is used.
	 *
	 * @param refUd ModuleDef to use as reference for finding a ClassDef
	 * @param className class name to create ClassDef for
	 * @return ClassDef for given class name
	 */
	public ClassDef getOrCreateClassFromModule(ModuleDef refUd, String className) {
		ApplicationDef ad = refUd.getApplication();
		// The lookup is by name across the whole application, so an existing class is returned
		// whatever module refUd is. refUd only selects the application and the fallback module.
		ClassDef cd = ad.classes.getByKey1(className);
		if (cd == null) {
			ModuleDef ud = null;
			// An array takes its base class's module only if that base class is already known.
			// Otherwise it is parked in the default module until getOrCreateClassInModule places
			// the base.
			if (ClassTools.isArrayClass(className)) {
				String cn = ClassTools.getClassBaseName(className);
				ClassDef c = ad.classes.getByKey1(cn);
				if (c != null) {
					ud = c.getDeclaringModule();
				}
			}
			if (ud == null) {
				ud = ad.getModuleDef("");
			}
			cd = createClassDef(ud, className);
			incAge();
			// Covers arrays whose base was not found and arrays whose base itself still sits in
			// the default module.
			if (cd.isArrayClass() && ud.isDefaultModule()) {
				// remember array classes placed in the default module, they are moved
				// as soon as the module of their base class is known
				registerArrayClass(cd);
			}
		}
		return cd;
	}

	/**
	 * Get an existing ClassDef with the given class name or create a new one for
	 * the given class name in the given module (including packages and parent packages,
	 * if they do not exist yet).
	 * <p>
	 * If an existing ClassDef is located in the default module, it is moved to the given module.
	 *
	 * @param ud ModuleDef
	 * @param className class name to create ClassDef for
	 * @return ClassDef for given class name
	 */
	public ClassDef getOrCreateClassInModule(ModuleDef ud, String className) {
		ApplicationDef ad = ud.getApplication();
		ClassDef cd = ad.classes.getByKey1(className);
		if (cd == null) {
			cd = createClassDef(ud, className);
			incAge();
		} else {
			// A class only ever moves out of the default module. A request for the default module
			// never relocates a class. A class already in another module keeps its first module,
			// and only a warning is logged.
			if (!ud.equals(cd.getDeclaringModule()) && !ud.isDefaultModule()) {
				if (cd.getDeclaringModule().isDefaultModule()) {
					// defaultModule was only a temporary location
					cd.parentModule = ud;
					incAge();
					resolveArrayClasses(cd);
				} else {
					LOG.warn("Class {} already has declaring module {}. ignoring {}", cd, cd.getDeclaringModule(), ud);
				}
			}
		}

		return cd;
	}

	/**
	 * Get an existing ClassDef for the given referenced class or create a new one
	 * using the declaring module of the given package member.
	 *
	 * @param rc related CtClass
	 * @param pm package member from which this reference was obtained
	 * @return ClassDef for referenced class
	 */
	ClassDef getOrCreateClassFromModule(IReflection.IReferencedClass<CtClass> rc, PackageMember pm) {
		ClassDef classDef = getOrCreateClassFromModule(pm.getDeclaringModule(), rc.getClassName());
		if (rc.getClassObject() != null) {
			applyCtClass(classDef, rc.getClassObject());
		}
		
		return classDef;
	}

	/**
	 * Get an existing FieldDef with the given field name and field signature from the given class or create
	 * a new one for the given field name and field signature and add it to the
	 * given class.
	 *
	 * @param classDef ClassDef whose module is used to find the declaring class
	 * @param fieldClass class declaring the field
	 * @param fieldName field name
	 * @param fieldBsig field bytecode signature
	 * @return FieldDef for given class, field name and field signature
	 */
	public FieldDef getOrCreateFieldByAccess(ClassDef classDef, String fieldClass, String fieldName, String fieldBsig) {
		// The owning class is resolved relative to the accessing class's module. If that class is
		// new, it may land in the default module.
		ClassDef cd = getOrCreateClassFromModule(classDef.getDeclaringModule(), fieldClass);
		String fieldSignature = ReflectSignature.getJavaSignatureFromBytecodeSignature(fieldBsig);
		FieldDef fd = getOrCreateFieldDef(cd, fieldName, fieldSignature);
		return fd;
	}

	/**
	 * Get an existing FieldDef from a CtField or create a new one and add it to the given class.
	 * 
	 * @param classDef ClassDef
	 * @param field CtField
	 * @return FieldDef
	 */
	public FieldDef getOrCreateFieldByDeclaration(ClassDef classDef, CtField field) {
		String jsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(field.getSignature());
		FieldDef fd = getOrCreateFieldDef(classDef, field.getName(), jsig);
		applyCtField(fd, field);
		return fd;
	}

	FieldDef getOrCreateFieldDef(ClassDef cd, String name, String javaSig) {
		// The age is raised even when an existing field is returned.
		incAge();
		return cd.getOrCreateFieldDef(name, javaSig);
	}

	/**
	 * Get an existing MethodDef for the given method from the given class or create a new one
	 * and add it to the given class.
	 *
	 * @param classDef ClassDef to find MethodDef for
	 * @param method CtBehavior
	 * @return MethodDef for given class and method
	 */
	public MethodDef getOrCreateMethodByDeclaration(ClassDef classDef, CtBehavior method) {
		// Instance constructors are keyed by the simple class name. A constructor reached by
		// declaration and one reached by access (null name) therefore map to the same MethodDef.
		String methodName = JavassistTools.isInstanceConstructor(method) ? classDef.getSimpleName() : JavassistTools.getMethodName(method);
		String methodJsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(method.getSignature());
		MethodDef md = getOrCreateMethodDef(classDef, methodName, methodJsig);
		applyCtBehavior(md, method);
		return md;
	}

	/**
	 * Get an existing MethodDef with the given method signature from the given class or create a new one for the given method signature
	 * and add it to the given class.
	 * <p>
	 * If the method is not declared, parameters and return type are derived from the bytecode signature.
	 *
	 * @param classDef ClassDef whose module is used to find the declaring class
	 * @param methodClass class containing the method
	 * @param methodName the method name
	 * @param methodBsig the bytecode method signature
	 * @return MethodDef for given class and method signature
	 */
	public MethodDef getOrCreateMethodByAccess(ClassDef classDef, String methodClass, String methodName, String methodBsig) {
		ClassDef cd = getOrCreateClassFromModule(classDef.getDeclaringModule(), methodClass);
		if (methodName == null) {
			// for constructor
			methodName = cd.getSimpleName();
		}
		String methodJsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(methodBsig);
		MethodDef md = getOrCreateMethodDef(cd, methodName, methodJsig);
		// The bytecode-derived types and the generated names arg0, arg1… are applied only while no
		// declaration is known, so they never overwrite data from applyCtBehavior.
		if (!md.isDeclared()) {
			IReflection.SimpleMethodType smt = ReflectSignature.getSimpleMethodTypeFromBytecodeSignature(methodBsig);
			applyMethodType(md, smt);
		}
		return md;
	}

	MethodDef getOrCreateMethodDef(ClassDef cd, String name, String javaSig) {
		// The age is raised even when an existing method is returned.
		incAge();
		return cd.getOrCreateMethodDef(name, javaSig);
	}
	
	/**
	 * Apply creation information to a ClassDef, this means the element contains all
	 * information which can be retrieved about the class using reflection.
	 * 
	 * @param cd ClassDef
	 * @param cc CtClass
	 */
	public void applyCtClass(ClassDef cd, CtClass cc) {
		cd.ctClass = cc;
		// The age is raised even for a null CtClass. In that case only the reference is stored,
		// and the other attributes keep their previous values.
		incAge();
		if (cc != null) {
			cd.sourceFile = JavassistTools.getSourceFileName(cc);
			cd.modifiers = readModifiers(cc);
			if (handleGenerics) {
				cd.genericType = JavassistTools.getGenericClassType(cc);
			}
			if (handleAnnotations) {
				AnnotationSet ans = handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cc) : JavassistAnnotations.getAnnotationSet(cc);
				cd.annotationsDef = convert(ans, cd, handleDeclaredAnnotations);
			}
		}
	}

	int readModifiers(CtClass cc) {
		return javassistReflection.getClassModifiers(cc);
	}

	ClassDef getSuperclass(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		// Without a CtClass, or with on-demand loading off, no superclass is reported, not even a
		// known one.
		if (cc != null && loadOnDemand) {
			ReferencedCtClass rc = javassistReflection.getSuperclass(cc, false);
			return toClassDef(rc, cd);
		} else {
			return null;
		}
	}

	IList<ClassDef> getInterfaces(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc != null && loadOnDemand) {
			ReferencedCtClasses rcs = javassistReflection.getInterfaces(cc, false);
			return toClassDefs(rcs, cd);
		} else {
			return GapList.create();
		}
	}

	IList<ClassDef> getAllClasses(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc != null && loadOnDemand) {
			IReferencedClasses<CtClass> rcs = javassistReflection.getAllClasses(cc);
			return toClassDefs(rcs, cd);
		} else {
			return GapList.create();
		}
	}

	IList<ClassDef> getAllInterfaces(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc != null && loadOnDemand) {
			IReferencedClasses<CtClass> rcs = javassistReflection.getAllInterfaces(cc);
			return toClassDefs(rcs, cd);
		} else {
			return GapList.create();
		}
	}

	IList<ClassDef> getAllTypes(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc != null && loadOnDemand) {
			IReferencedClasses<CtClass> rcs = javassistReflection.getAllTypes(cc);
			return toClassDefs(rcs, cd);
		} else {
			// The fallback still holds the class itself, so callers always get at least one type.
			return GapList.create(cd);
		}
	}

	/**
	 * Check if the given objClass is assignable to the given assignClass.
	 * 
	 * @param assignClass assignable class
	 * @param objClass object class
	 * @return true if objClass is assignable to assignClass, false otherwise
	 */
	boolean isAssignable(ClassDef assignClass, ClassDef objClass) {
		CtClass assignCc = getCtClass(assignClass);
		CtClass objCc = getCtClass(objClass);
		return javassistReflection.isAssignable(assignCc, objCc);
	}

	/**
	 * Check if an instance of the given objClass is an instance of the given assignClass.
	 * 
	 * @param assignClass assignable class
	 * @param objClass object class
	 * @return true if objClass is instance of assignClass, false otherwise
	 */
	boolean isInstance(ClassDef assignClass, ClassDef objClass) {
		CtClass assignCc = getCtClass(assignClass);
		CtClass objCc = getCtClass(objClass);
		return javassistReflection.isInstance(assignCc, objCc);
	}

	ClassDef toClassDef(IReferencedClass<CtClass> rc, PackageMember container) {
		// A reference without a class name maps to null. toClassDefs then adds that null to its
		// list rather than skipping it.
		if (rc.getClassName() == null) {
			// no class name available
			return null;
		} else {
			return getOrCreateClassFromModule(rc, container);
		}
	}

	IList<ClassDef> toClassDefs(IReferencedClasses<CtClass> rcs, PackageMember container) {
		IList<ClassDef> cds = GapList.create();
		for (IReferencedClass<CtClass> rc : rcs.getClasses()) {
			cds.add(toClassDef(rc, container));
		}
		return cds;
	}

	CtClass getCtClass(ClassDef cd) {
		return cd.ctClass;
	}

	/**
	 * Get component type ClassDef for given array class ClassDef.
	 * 
	 * @param cd array class
	 * @return array component type
	 */
	public ClassDef getArrayComponentType(ClassDef cd) {
		String name = ReflectSignature.getJavaSignatureArrayComponentType(cd.getName());
		// Only valid for array classes. For other classes there is no component type name.
		assert name != null;
		return getOrCreateClassFromModule(cd.getDeclaringModule(), name);
	}

	/**
	 * Get an AnnotationDef from a ClassDef representing an annotation type holding
	 * the default values for annotation parameters of the annotation type implemented
	 * by the given ClassDef.
	 * 
	 * @param cd annotation type
	 * @return AnnotationDef, null if no CtClass is available
	 */
	public AnnotationDef getDefaultAnnotation(ClassDef cd) {
		if (cd.ctClass == null) {
			return null;
		}
		AnnotationVal av = JavassistAnnotations.getDefaultAnnotationValue(cd.ctClass);
		return convertDefaultValue(av, cd);
	}

	
	AnnotationDef convertDefaultValue(AnnotationVal av, ClassDef cd) {
		// Default values belong to no annotated element, so the parent is null and classes resolve
		// relative to cd.
		AnnotationDef ad = new AnnotationDef(null, cd);
		for (AnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convert(ap, ad, cd);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}
	
	/**
	 * Convert a {@link AnnotationSet} to a {@link AnnotationsDef}.
	 * 
	 * @param ans AnnotationSet
	 * @param ae annotated element
	 * @param declared true if only declared annotations are levied, otherwise false
	 * @return AnnotationsDef
	 */
	AnnotationsDef convert(AnnotationSet ans, IAnnotatedElement ae, boolean declared) {
		AnnotationsDef ads = new AnnotationsDef(ae);
		for (AnnotationVal av : ans.getAnnotations()) {
			AnnotationDef ad = convert(av, ads, ae.getDeclaringPackage());
			// Every annotation in the set is stamped with the same declared flag, which records
			// how the set was read.
			ad.declared = declared;
			ads.getAnnotationsTyped().add(ad);
		}
		return ads;
	}


	AnnotationDef convert(AnnotationVal av, AnnotationBaseDef parent, PackageMember pm) {
		ReferencedCtClass rcc = new ReferencedCtClass(av.getType().getClassName());
		ClassDef cd = getOrCreateClassFromModule(rcc, pm);
		AnnotationDef ad = new AnnotationDef(parent, cd);

		for (AnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convert(ap, ad, pm);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	AnnotationParameterDef convert(AnnotationParameter ap, AnnotationDef parent, PackageMember pm) {
		IClassRefType<?> type = ap.getType();
		String name = ap.getName();
		Object value = ap.getValue();

		AnnotationParameterDef apd = new AnnotationParameterDef(parent, name);
		// Nested annotation values are converted first with the parameter as their parent. The
		// parameter's data then holds the converted AnnotationDef, not the raw value.
		if (value instanceof AnnotationVal) {
			value = convert((AnnotationVal) value, apd, pm);
		}

		// The parameter's declared type is resolved to a ClassDef relative to the given package
		// member's module.
		ReferencedCtClass rcc = new ReferencedCtClass(type.getClassName());
		ClassDef cd = getOrCreateClassFromModule(rcc, pm);
		ReferencedClassDef rcd = new ReferencedClassDef(cd);
		apd.setData(rcd, value);

		return apd;
	}

	//
	// FIELD LOADING
	//

	/**
	 * Implementation of {@link AnnotationsIterator} that creates a
	 * AnnotationsDef.
	 */
	static class AnnotationsConverter extends AnnotationsIterator {
		IAnnotatedElement ae;
		boolean declared;

		@Override
		public AnnotationSet beginAnnotationSet() {
			return new AnnotationsDef(ae);
		}
	}
	
	/**
	 * Apply creation information to a FieldDef, this means the element contains all
	 * information which can be retrieved about the field using reflection.
	 * 
	 * @param fd FieldDef
	 * @param cf CtField
	 */
	public void applyCtField(FieldDef fd, CtField cf) {
		fd.ctField = cf;
		// A null CtField only stores the reference. Modifiers, type, generics and annotations keep
		// their previous values.
		incAge();
		if (cf != null) {
			fd.modifiers = readModifiers(cf);
			fd.fieldType = createFieldType(fd);

			if (handleGenerics) {
				fd.genericType = JavassistTools.getGenericFieldType(cf);
			}
			if (handleAnnotations) {
				AnnotationSet ans = handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cf) : JavassistAnnotations.getAnnotationSet(cf);
				fd.annotationsDef = convert(ans, fd, handleDeclaredAnnotations);
			}
		}
	}

	/**
	 * The Java signature is turned into bytecode form only to extract a class name. The field type
	 * is then resolved by that name, so it keeps no type arguments.
	 */
	public void setFieldTypeFromJavaSignature(FieldDef fd, String javaSignature) {
		String bsig = ReflectSignature.getBytecodeSignatureFromJavaSignature(javaSignature);
		String className = ReflectSignature.getGenericTypeFromBytecodeSignature(bsig).getClassName();
		fd.fieldType = getOrCreateClassFromModule(fd.getDeclaringModule(), className);
	}

	ClassDef createFieldType(FieldDef fd) {
		// The field's Java signature is its type name, so it is resolved as a class name in the
		// field's module.
		String className = fd.getJavaSignature();
		return getOrCreateClassFromModule(fd.getDeclaringModule(), className);
	}

	int readModifiers(CtField cf) {
		return javassistReflection.getFieldModifiers(cf);
	}

	//
	// METHOD LOADING
	//

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void applyCtBehavior(MethodDef md, CtBehavior cm) {
		// A null behavior only stores the reference. Parameters, return type and annotations keep
		// their previous values.
		md.ctMethod = cm;
		incAge();
		if (cm != null) {
			md.modifiers = readModifiers(cm);
			// Parameters must be created before the annotation block below, which indexes
			// md.parameters by position.
			md.parameters = createParamDefs(md, cm);
			md.returnType = createReturnType(md, cm);
			md.exceptionTypes = createExceptionTypes(md, cm);

			if (handleGenerics) {
				md.genericType = JavassistTools.getGenericMethodType(cm);
			}
			if (handleAnnotations) {
				AnnotationSet ans = handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cm) : JavassistAnnotations.getAnnotationSet(cm);
				md.annotationsDef = convert(ans, md, handleDeclaredAnnotations);
				IList<AnnotationSet> anss = handleDeclaredAnnotations ? (IList<AnnotationSet>) (IList) JavassistAnnotations.getDeclaredParameterAnnotationSet(cm)
						: (IList<AnnotationSet>) (IList) JavassistAnnotations.getParameterAnnotationSet(cm);
				// Parameter annotation sets pair with parameters by index, so both lists must have
				// the same length and order.
				assert anss.size() == md.parameters.size();
				for (int i = 0; i < anss.size(); i++) {
					ParameterDef pd = md.parameters.get(i);
					pd.annotationsDef = convert(anss.get(i), md, handleDeclaredAnnotations);
				}
			}

			// Fails unless the MethodDef counts as a constructor or class initializer exactly when
			// the behavior is a CtConstructor.
			CheckTools.check((md.isConstructor() || md.isClassConstructor()) == cm instanceof CtConstructor);
		}
	}

	int readModifiers(CtBehavior cm) {
		return javassistReflection.getMethodModifiers(cm);
	}

	void applyMethodType(MethodDef md, IReflection.IMethodType gmt) {
		md.parameters = createParamDefs(md, gmt);
		md.returnType = createReturnType(md, gmt);
	}

	ClassDef createReturnType(MethodDef md, IMethodType gmt) {
		String className = gmt.getReturnType().getClassName();
		return getOrCreateClassFromModule(new ReferencedCtClass(className), md);
	}


	IList<ParameterDef> createParamDefs(MethodDef md, IMethodType gmt) {
		IList<ParameterDef> ps = GapList.create();
		@SuppressWarnings("unchecked")
		IList<IClassType> types = (IList<IClassType>) gmt.getParameterTypes();
		for (int i = 0; i < types.size(); i++) {
			IClassType gt = types.get(i);
			String type = gt.getClassName();
			ClassDef cd = getOrCreateClassFromModule(new ReferencedCtClass(type), md);
			String name = getParamName(i);
			ps.add(new ParameterDef(md, i, name, cd));
		}
		return ps;
	}

	String getParamName(int index) {
		// Generated names when real names are unknown, e.g. index 2 gives "arg2".
		return "arg" + index;
	}

	IList<ParameterDef> createParamDefs(MethodDef md, CtBehavior cm) {
		ReferencedCtClasses rcs = javassistReflection.getMethodParameterTypes(cm, false);
		IList<ParameterDef> ps = GapList.create();
		IList<String> names = JavassistTools.getParameterNames(cm);
		for (int i = 0; i < rcs.getClasses().size(); i++) {
			IReferencedClass<?> rc = rcs.getClasses().get(i);
			ClassDef cd = getOrCreateClassFromModule((ReferencedCtClass) rc, md);
			String name = names.get(i);
			ps.add(new ParameterDef(md, i, name, cd));
		}
		return ps;
	}

	ClassDef createReturnType(MethodDef md, CtBehavior cm) {
		ReferencedCtClass rc = javassistReflection.getMethodReturnType(cm, false);
		return getOrCreateClassFromModule(rc, md);
	}

	public IList<ClassDef> createExceptionTypes(MethodDef md, CtBehavior cm) {
		IList<ClassDef> cds = GapList.create();
		for (String name : JavassistTools.getExceptionTypesNames(cm)) {
			ClassDef cd = getOrCreateClassFromModule(new ReferencedCtClass(name), md);
			cds.add(cd);
		}
		return cds;
	}

	//
	// OTHER FUNCTIONS
	//

	/**
	 * Create ClassDef for given class name under given module.
	 * 
	 * @param ud module in which to create ClassDef
	 * @param className class name
	 * @return ClassDef
	 */
	ClassDef createClassDef(ModuleDef ud, String className) {
		ApplicationDef ad = ud.getApplication();

		// Create new package and parent packages (e.g. for "aa.bb.cc", create "aa.bb.cc", "aa.bb" and "aa" if they do not exist yet)
		String pgkName = className;
		PackageDef thisPd = null;
		PackageDef prevPd = null;
		boolean loop = true;
		while (loop) {
			// For "aa.bb.cc$x" the first parent by dot is "aa.bb", so the first pass yields the
			// package that directly holds the class, not a class name.
			pgkName = ClassTools.getParentNameByDot(pgkName);
			// A class without a package gets a null parent on the first pass. It then falls back
			// to the empty package name. Once a package is known, a null parent ends the walk.
			if (pgkName == null) {
				// No parent package left
				if (thisPd != null) {
					break;
				} else {
					// For class w/o package
					pgkName = "";
				}
			}

			PackageDef pd = ad.getPackageDef(pgkName);
			// The walk stops at the first package that already exists, since its own parents were
			// linked when it was created.
			if (pd != null) {
				loop = false;
			} else {
				pd = doCreatePackageDef(ad, pgkName);
			}
			if (prevPd != null) {
				assert pd != prevPd; // avoid endless loop
				prevPd.parentPackage = pd;
			} else {
				thisPd = pd;
				// Only the package directly containing the class gets the module as parent module
				pd.addParentModule(ud);
			}
			prevPd = pd;
		}

		// create new classes and parent classes (e.g. for "aa.bb.cc$x$y", create "aa.bb.cc$x$y", "aa.bb.cc$x" and "aa.bb.cc" if they do not exist yet)
		String clsName = className;
		ClassDef thisCd = null;
		ClassDef prevCd = null;
		loop = true;
		while (loop) {
			ClassDef cd = null;
			// The first pass skips the lookup and always creates the requested class, because
			// callers only get here after finding no class with this name. Later passes look up
			// the enclosing classes and stop at the first one that already exists.
			if (thisCd != null) {
				cd = ad.getClassDef(clsName);
			}
			if (cd != null) {
				loop = false;
			} else {
				assert thisPd != null;
				cd = doCreateClassDef(ud, thisPd, clsName);
			}
			if (prevCd != null) {
				assert cd != prevCd; // avoid endless loop
				prevCd.parentClass = cd;
			} else {
				thisCd = cd;
			}
			prevCd = cd;

			// Walks outwards through the nesting. For "aa.bb.cc$x$y" this gives "aa.bb.cc$x", then
			// "aa.bb.cc", then null. Enclosing classes created here go into the same module and
			// the same package as the requested class.
			clsName = ClassTools.getParentNameByDollar(clsName);
			if (clsName == null) {
				break;
			}
		}

		// Returns the innermost class, the one requested, not the outermost class created along
		// the way.
		return thisCd;
	}

	/**
	 * Create PackageDef for given pkgName into given application.
	 * 
	 * @param ad ApplicationDef
	 * @param pkgName package name
	 * @return PackageDef
	 */
	PackageDef doCreatePackageDef(ApplicationDef ad, String pkgName) {
		// Packages are owned by the module with empty name and directory, not by the class's
		// module. Module membership is recorded only through addParentModule above. This call can
		// raise the age when it first creates that module.
		ModuleDef ud = getOrCreateModule(ad, "", "");
		PackageDef pd = new PackageDef(ud, pkgName);
		ad.packages.add(pd);
		return pd;
	}

	/**
	 * Create ClassDef for given clsName into given ModuleDef and given PackageDef.
	 * 
	 * @param ud ModuleDef
	 * @param pd PackageDef
	 * @param clsName class name
	 * @return ClassDef
	 */
	ClassDef doCreateClassDef(ModuleDef ud, PackageDef pd, String clsName) {
		ClassDef cd = new ClassDef(ud, pd, clsName);
		ud.getApplication().classes.add(cd);
		return cd;
	}

	/**
	 * Get package location.
	 * 
	 * @param pkgName package name
	 * @return location, null if it cannot be determined
	 */
	FilePath getPackageLocation(String pkgName) {
		String path = ClassLoaderTools.getPathForPackage(pkgName);
		// Null when the class loader yields no path for the package.
		return (path != null) ? FilePath.of(path) : null;
	}

	/**
	 * Get class location.
	 * 
	 * @param clsName class name
	 * @return location, null if it cannot be determined
	 */
	FilePath getClassLocation(String clsName) {
		String path = ClassLoaderTools.getPathForClass(clsName);
		// Null when the class loader yields no path for the class.
		return (path != null) ? FilePath.of(path) : null;
	}

}
