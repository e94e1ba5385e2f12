package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassLoaderTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectImpl;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTypes;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Creates and fills module, package, class, field and method definitions of an ApplicationDef.
 */
public class ApplicationLoader {
	static final Logger LOG = LogbackTools.getLogger();

	static final AnalyzerReflection AnalyzerReflect = new AnalyzerReflection();
	static final AnalyzerMethods AnalyzerMethods = new AnalyzerMethods();
	static final AnalyzerClasses AnalyzerClasses = new AnalyzerClasses();
	static final JavassistImpl JAVASSIST_REFLECT = new JavassistImpl();

	boolean handleAnnotations = true;
	boolean handleDeclaredAnnotations = true;

	/**
	 * Both flags default to true but are always overwritten here from the analyzer.
	 */
	public ApplicationLoader(JavaAnalyzer javaAnalyzer) {
		this.handleAnnotations = javaAnalyzer.handleAnnotations;
		this.handleDeclaredAnnotations = javaAnalyzer.handleDeclaredAnnotations;
	}

	// -------------------------------------------------------------------------
	// CtXXX handling
	// -------------------------------------------------------------------------

	public void applyCtClass(ClassDef cd, CtClass cc) {
		// ctClass is assigned even when null, so a null class clears a previous one while leaving
		// modifiers and annotations as they were.
		cd.ctClass = cc;
		if (cc != null) {
			cd.modifiers = JAVASSIST_REFLECT.getClassModifiers(cc);

			// Annotations in class
			if (handleAnnotations) {
				// Declared mode reads only annotations placed on this element; otherwise the full
				// set is read. The same flag is stored on every resulting AnnotationDef.
				ReflectAnnotations.AnnotationSet ans = (handleDeclaredAnnotations) ? JavassistAnnotations.getDeclaredAnnotationSet(cc) : JavassistAnnotations
						.getAnnotationSet(cc);
				cd.annotationsDef = convert(ans, cd, handleDeclaredAnnotations);
			}
		}

	}

	/**
	 * Returns null when no bytecode class is attached. Otherwise the result holds the default
	 * values of the annotation type's members.
	 */
	public AnnotationDef getDefaultAnnotation(ClassDef cd) {
		if (cd.ctClass == null)
			return null;
		ReflectAnnotations.AnnotationVal av = JavassistAnnotations.getDefaultAnnotationValue(cd.ctClass);
		return convertDefaultValue(av, cd);
	}

	AnnotationDef convertDefaultValue(ReflectAnnotations.AnnotationVal av, ClassDef cd) {
		AnalyzerReflection.ReferencedClassDef type = new AnalyzerReflection.ReferencedClassDef(cd);
		// A default-value annotation has no owning AnnotationsDef, and its type is the annotation
		// class itself.
		AnnotationDef ad = new AnnotationDef(null, type);
		for (ReflectAnnotations.AnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convert(ap, ad, cd);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	/**
	 * An empty set still yields an (empty) AnnotationsDef, so the element never ends up with a
	 * null annotationsDef once this runs.
	 */
	AnnotationsDef convert(ReflectAnnotations.AnnotationSet ans, IAnnotatedElement ae, boolean declared) {
		AnnotationsDef ads = new AnnotationsDef(ae);
		for (ReflectAnnotations.AnnotationVal av : ans.getAnnotations()) {
			AnnotationDef ad = convert(av, ads, ae.getDeclaringPackage());
			ad.setDeclared(declared);
			ads.getAnnotationsTyped().add(ad);
		}
		return ads;
	}

	AnnotationDef convert(ReflectAnnotations.AnnotationVal av, AnnotationsDef ads, PackageMember pm) {
		// Annotation and parameter types are resolved in the module of the annotated member. If
		// the reference carries a CtClass, that class's modifiers and annotations are applied too.
		JavassistImpl.ReferencedCtClass rcc = new JavassistImpl.ReferencedCtClass(av.getType().getClassReference());
		ClassDef cd = getOrCreateClassFromModule(rcc, pm);
		AnalyzerReflection.ReferencedClassDef type = new AnalyzerReflection.ReferencedClassDef(cd);

		AnnotationDef ad = new AnnotationDef(ads, type);
		for (ReflectAnnotations.AnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convert(ap, ad, pm);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	AnnotationParameterDef convert(ReflectAnnotations.AnnotationParameter ap, AnnotationDef ad, PackageMember pm) {
		JavassistImpl.ReferencedCtClass rcc = new JavassistImpl.ReferencedCtClass(ap.getType().getClassReference());
		ClassDef cd = getOrCreateClassFromModule(rcc, pm);
		AnalyzerReflection.ReferencedClassDef type = new AnalyzerReflection.ReferencedClassDef(cd);
		String name = ap.getName();
		Object value = ap.getValue();
		AnnotationParameterDef apd = new AnnotationParameterDef(ad, name, type, value);
		return apd;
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

	public void applyCtField(FieldDef fd, CtField cf) {
		fd.ctField = cf;
		if (cf != null) {
			fd.setModifiers(JAVASSIST_REFLECT.getFieldModifiers(cf));

			// Annotations in Field
			if (handleAnnotations) {
				ReflectAnnotations.AnnotationSet ans = (handleDeclaredAnnotations) ? JavassistAnnotations.getDeclaredAnnotationSet(cf) : JavassistAnnotations
						.getAnnotationSet(cf);
				fd.annotationsDef = convert(ans, fd, handleDeclaredAnnotations);
			}

		}
	}

	AnnotationsDef createAnnotationsDef(FieldDef fd, CtField cf) {
		JavassistAnnotations.getAnnotationSet(cf);

		AnnotationsDef ad = new AnnotationsDef(fd);
		return ad;
	}

	void applyCtBehavior(MethodDef md, CtBehavior cm) {
		md.ctMethod = cm;
		if (cm != null) {
			md.setModifiers(JAVASSIST_REFLECT.getMethodModifiers(cm));
			// Parameters must be built before the annotation loop below, which indexes
			// md.parameters by position.
			md.parameters = createParamDefs(md, cm);
			md.returnType = createReturnType(md, cm);

			// Annotations in method
			if (handleAnnotations) {
				ReflectAnnotations.AnnotationSet ans = (handleDeclaredAnnotations) ? JavassistAnnotations.getDeclaredAnnotationSet(cm) : JavassistAnnotations
						.getAnnotationSet(cm);
				md.annotationsDef = convert(ans, md, handleDeclaredAnnotations);

				// Annotations in parameters
				IList<ReflectAnnotations.AnnotationSet> anss = (handleDeclaredAnnotations) ?
						(IList<ReflectAnnotations.AnnotationSet>) (IList) JavassistAnnotations.getDeclaredParameterAnnotationSet(cm) :
						(IList<ReflectAnnotations.AnnotationSet>) (IList) JavassistAnnotations.getParameterAnnotationSet(cm);
				// The i-th annotation set belongs to the i-th parameter, so md.parameters must
				// have at least as many entries as this list.
				for (int i = 0; i < anss.size(); i++) {
					ParameterDef pd = md.parameters.get(i);
					pd.annotationsDef = convert(anss.get(i), md, handleDeclaredAnnotations);
				}

			}
			// Constructors and class initializers must match a CtConstructor, because Javassist
			// represents both kinds that way. Any other mismatch fails the check.
			CheckTools.check((md.isConstructor() || md.isClassConstructor()) == (cm instanceof CtConstructor));
		}
	}

	/**
	 * Used when only a generic signature is known. Parameter names are then synthetic (arg0, arg1,
	 * ...).
	 */
	void applyGenericMethodType(MethodDef md, ReflectSignature.GenericMethodType gmt) {
		md.parameters = createParamDefs(md, gmt);
		md.returnType = createReturnType(md, gmt);
	}

	ClassDef createReturnType(MethodDef md, ReflectSignature.GenericMethodType gmt) {
		String type = gmt.getReturnType().getClassInfo();
		return getOrCreateClassFromModule(new JavassistImpl.ReferencedCtClass(type), md);
	}

	IList<ParameterDef> createParamDefs(MethodDef md, ReflectSignature.GenericMethodType gmt) {
		IList<ParameterDef> ps = GapList.create();
		IList<ReflectSignature.GenericType> types = gmt.getParameterTypes();
		for (int i = 0; i < types.size(); i++) {
			ReflectSignature.GenericType gt = types.get(i);
			String type = gt.getClassInfo();
			ClassDef cd = getOrCreateClassFromModule(new JavassistImpl.ReferencedCtClass(type), md);

			// The signature carries no parameter names, so the index is used: the third parameter
			// becomes "arg2".
			String name = getParamName(i);
			ps.add(new ParameterDef(md, name, cd));
		}
		return ps;
	}

	String getParamName(int index) {
		return "arg" + index;
	}

	ClassDef createReturnType(MethodDef md, CtBehavior cm) {
		JavassistImpl.ReferencedCtClass rc = JAVASSIST_REFLECT.getMethodReturnType(cm);
		return getOrCreateClassFromModule(rc, md);
	}

	IList<ParameterDef> createParamDefs(MethodDef md, CtBehavior ctMethod) {
		IList<ParameterDef> ps = GapList.create();
		JavassistImpl.ReferencedCtClasses rcs = JAVASSIST_REFLECT.getMethodParameterTypes(ctMethod);
		// Names are indexed by the same position as the types, so they must cover every parameter.
		IList<String> names = JavassistTools.getParameterNames(ctMethod);
		for (int i = 0; i < rcs.getClasses().size(); i++) {
			IReflectImpl.IReferencedClass<?> rc = (IReflectImpl.IReferencedClass) rcs.getClasses().get(i);
			ClassDef cd = getOrCreateClassFromModule((JavassistImpl.ReferencedCtClass) rc, md);

			String name = names.get(i);
			ps.add(new ParameterDef(md, name, cd));
		}
		return ps;
	}

	/**
	 * The class is found or created by name. Each reference that carries a CtClass re-applies it,
	 * overwriting modifiers and annotations.
	 */
	ClassDef getOrCreateClassFromModule(JavassistImpl.ReferencedCtClass rc, PackageMember pm) {
		// Get or create class
		ClassDef classDef = getOrCreateClassFromModule(pm.getDeclaringModule(), rc.getClassReference());
		if (rc.getClassObject() != null) {
			applyCtClass(classDef, rc.getClassObject());
		}
		return classDef;
	}

	// -------------------------------------------------------------------------
	// ElementDef handling
	// -------------------------------------------------------------------------

	public SourceModuleDef getOrCreateSourceModule(ApplicationDef ad, String name, String moduleDir) {
		// Source modules are keyed by directory. An existing entry for the same directory is
		// returned unchanged even if the name differs.
		SourceModuleDef ud = ad.sourceModules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new SourceModuleDef(ad, name, moduleDir);
			ad.sourceModules.add(ud);
		}
		return ud;
	}

	public SourceDef getOrCreateSource(SourceModuleDef sourceModule, String relSourceFile) {
		SourceDef sd = sourceModule.sources.getByKey1(relSourceFile);
		if (sd == null) {
			sd = new SourceDef(sourceModule, relSourceFile);
			// A new source is registered both in its module and in the application-wide list.
			sourceModule.sources.add(sd);
			sourceModule.getApplication().sources.add(sd);
		}
		return sd;
	}

	public ModuleDef getOrCreateModule(ApplicationDef ad, String name, String moduleDir) {
		// Keyed by directory; the name of a later call for the same directory is ignored.
		ModuleDef ud = ad.modules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new ModuleDef(ad, name, moduleDir);
			ad.modules.add(ud);
		}
		return ud;
	}

	/**
	 * Return or create specified class and its parents.
	 * 
	 * @param ud		module the class belongs to
	 * @param clsName	name of class
	 * @return			class definition
	 */
	public ClassDef getOrCreateClassInModule(ModuleDef ud, String clsName) {
		// A class first created through a reference sits in the default module. The first
		// non-default module that claims it takes it over. A second non-default module only logs a
		// warning and leaves the first in place. The default module never takes a class away.
		ApplicationDef ad = ud.getApplication();
		ClassDef cd = ad.classes.getByKey1(clsName);
		if (cd == null) {
			cd = createClassDef(ud, clsName);
		} else {
			// Assign module to class
			if ((!ud.equals(cd.getDeclaringModule())) && (!ud.isDefaultModule())) {
				// Class cd might have been created in default module, update if possible
				if (cd.getDeclaringModule().isDefaultModule()) {
					cd.parentModule = ud;
				} else {
					LOG.warn("Class {} already has declaring module {}. ignoring {}", cd, cd.getDeclaringModule(), ud);
				}
			}
		}
		return cd;
	}

	public ClassDef getOrCreateClassFromModule(ModuleDef refUd, String clsName) {
		// Note: in case of reference, we don't put known module, we put default module
		ApplicationDef ad = refUd.getApplication();
		// An existing class keeps its module here; only getOrCreateClassInModule moves it.
		ClassDef cd = ad.classes.getByKey1(clsName);
		if (cd == null) {
			// Note: if nothing is known about class, assume it belongs directly to
			// application, i.e. it is part of default module
			ModuleDef ud = ad.getModuleDef("");
			cd = createClassDef(ud, clsName);
		}
		return cd;
	}

	/**
	 * Packages and outer classes are created bottom up, stopping at the first one that exists. For
	 * "a.b.C$D", packages "a.b" and "a" are created as needed, then "a.b.C$D" and its outer class
	 * "a.b.C".
	 */
	ClassDef createClassDef(ModuleDef ud, String className) {
		// Create package definitions
		ApplicationDef ad = ud.getApplication();
		String pgkName = className;
		PackageDef thisPd = null;
		PackageDef prevPd = null;
		boolean loop = true;
		while (loop) {
			pgkName = ClassTools.getParentNameByDot(pgkName);
			// The root package "" is only used when the class itself has no package. For "a.b.C",
			// package "a" ends the chain with no parent package.
			if (pgkName == null) {
				if (thisPd != null) {
					break; // All packages done
				}
				pgkName = "";
			}

			PackageDef pd = ad.getPackageDef(pgkName);
			if (pd != null) {
				loop = false; // Parent package already created,no need to look further up
			} else {
				pd = doCreatePackageDef(ad, pgkName);
			}

			// Only the class's own package is assigned to the module; its parent packages stay
			// where they are.
			if (prevPd != null) {
				assert(pd != prevPd);
				prevPd.parentPackage = pd;
			} else {
				thisPd = pd;

				// Assign module to package
				if ((!ud.equals(pd.getDeclaringModule())) && (!ud.isDefaultModule())) {
					if (pd.getDeclaringModule().isDefaultModule()) {
						pd.parentModule = ud;
					} else {
						LOG.warn("Package {} already has declaring module {}. ignoring {}", pd, pd.getDeclaringModule(), ud);
					}
				}
			}
			prevPd = pd;
		}

		// Create class definitions
		String clsName = className;
		ClassDef thisCd = null;
		ClassDef prevCd = null;
		loop = true;
		while (loop) {
			// The class itself is always created, only its outer classes are looked up
			ClassDef cd = null;
			if (thisCd != null)
				cd = ad.getClassDef(clsName);

			if (cd != null) {
				loop = false; // Parent class already created,no need to look further up
			} else {
				// Outer classes share the package of the innermost class, set by the loop above.
				assert(thisPd != null);
				cd = doCreateClassDef(ud, thisPd, clsName);
			}

			if (prevCd != null) {
				assert(cd != prevCd);
				prevCd.parentClass = cd;
			} else {
				thisCd = cd;
			}
			prevCd = cd;

			// "a.b.C$D$E" -> "a.b.C$D" -> "a.b.C" -> null.
			clsName = ClassTools.getParentNameByDollar(clsName);
			if (clsName == null)
				break; // All classes (inner classes) done
		}

		return thisCd;
	}

	PackageDef doCreatePackageDef(ApplicationDef ad, String pkgName) {
		// Assign default module to package
		ModuleDef ud = getOrCreateModule(ad, "", "");
		PackageDef pd = new PackageDef(ud, pkgName);
		ad.packages.add(pd);
		return pd;
	}

	ClassDef doCreateClassDef(ModuleDef ud, PackageDef pd, String clsName) {
		ClassDef cd = new ClassDef(ud, pd, clsName);
		ud.getApplication().classes.add(cd);
		return cd;
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

	FilePath getPackageLocation(String pkgName) {
		String path = ClassLoaderTools.getPathForPackage(pkgName);
		// Returns null when no location is known.
		return (path != null) ? FilePath.of(path) : null;
	}

	FilePath getClassLocation(String clsName) {
		String path = ClassLoaderTools.getPathForClass(clsName);
		return (path != null) ? FilePath.of(path) : null;
	}

	CtClass getCtClass(String clsName) {
		// Only names with a primitive base name are resolved; any other name yields null.
		String baseName = ClassTools.getBaseName(clsName);
		if (ReflectTypes.isPrimitiveClass(baseName)) {
			return JavassistTools.getClass(clsName);
		}
		return null;
	}

}
