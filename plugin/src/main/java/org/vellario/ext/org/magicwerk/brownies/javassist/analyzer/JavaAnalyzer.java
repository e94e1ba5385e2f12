package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.vellario.ext.javassist.CannotCompileException;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.javassist.NotFoundException;
import org.vellario.ext.javassist.expr.Cast;
import org.vellario.ext.javassist.expr.ConstructorCall;
import org.vellario.ext.javassist.expr.Expr;
import org.vellario.ext.javassist.expr.ExprEditor;
import org.vellario.ext.javassist.expr.FieldAccess;
import org.vellario.ext.javassist.expr.Instanceof;
import org.vellario.ext.javassist.expr.MethodCall;
import org.vellario.ext.javassist.expr.NewExpr;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassPathTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.helper.JavaModuleHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserReader;
import org.vellario.ext.org.slf4j.Logger;

/**
 * JavaAnalyzer implements basic analysis functionality.
 * Analyzes an application given by class folders and jars (and source folders).
 * <p>
 * {@link #analyze()} creates the ApplicationDef through ApplicationLoader: a module for each class folder or jar,
 * with its packages, classes, methods and fields, and the class, method and field accesses read from the bytecode
 * of the methods. Sources are attached through ApplicationSourceLoader, on demand or when analyzing.
 * Problems found on the way (e.g. a source declaration without class) are recorded, see {@link #getProblems()}.
 */
public class JavaAnalyzer {

	static final Logger LOG = LogbackTools.getLogger();

	/** Problem: element declared in source, but not found in bytecode */
	public static final String NoObjectFoundForSource = "NoObjectFoundForSource";
	/** Problem: element declared twice in source */
	public static final String DuplicateObjectFoundForSource = "DuplicateObjectFoundForSource";
	/** Problem: element found in bytecode, but without source declaration */
	public static final String NoSourceFoundForObject = "NoSourceFoundForObject";
	/** Problem: field inherited from several types */
	public static final String AmbiguousMember = "AmbiguousMember";

	/** Method analysis used when attaching sources */
	static final AnalyzerMethods analyzerMethods = new AnalyzerMethods();
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();

	// Options read by ApplicationLoader and ApplicationSourceLoader
	boolean handleAnnotations = true;
	boolean handleDeclaredAnnotations = true;
	boolean handleGenerics = true;
	boolean loadSourceOnDemand = true;
	boolean supportModules;
	boolean supportSourceText;
	/** Load the hierarchy of the classes (super types, types of members) and add inherited members */
	boolean loadHierarchy;

	JavaParserReader javaParserReader = new JavaParserReader();
	ApplicationLoader applicationLoader = new ApplicationLoader(this);
	ApplicationSourceLoader applicationSourceLoader = new ApplicationSourceLoader(applicationLoader);

	IList<String> classPaths = GapList.create();
	IList<String> sourcePaths = GapList.create();
	IList<String> problems = GapList.create();

	/**
	 * @param classPath class folder or jar to analyze
	 * @return this
	 */
	public JavaAnalyzer addClassPath(String classPath) {
		classPaths.add(classPath);
		return this;
	}

	/**
	 * @param sourcePath source folder of the analyzed classes
	 * @return this
	 */
	public JavaAnalyzer addSourcePath(String sourcePath) {
		sourcePaths.add(sourcePath);
		return this;
	}

	/**
	 * @param loadSourceOnDemand false to load and attach all sources when analyzing, true (default) to attach them on first access
	 * @return this
	 */
	public JavaAnalyzer setLoadSourceOnDemand(boolean loadSourceOnDemand) {
		this.loadSourceOnDemand = loadSourceOnDemand;
		return this;
	}

	/**
	 * @param loadHierarchy true to load the hierarchy of all classes and add inherited members to them
	 * @return this
	 */
	public JavaAnalyzer setLoadHierarchy(boolean loadHierarchy) {
		this.loadHierarchy = loadHierarchy;
		return this;
	}

	/**
	 * @return problems recorded, each as id and arguments
	 */
	public IList<String> getProblems() {
		return problems;
	}

	void recordProblem(String id, Object... args) {
		String problem = id + ": " + Stream.of(args).map(String::valueOf).collect(Collectors.joining(", "));
		LOG.debug("Problem {}", problem);
		synchronized (problems) {
			problems.add(problem);
		}
	}

	/**
	 * Create the application model of the class paths and link the source paths to it.
	 *
	 * @return application model
	 */
	public ApplicationDef analyze() {
		applicationLoader.init();
		applicationSourceLoader.init();

		ApplicationDef app = new ApplicationDef(applicationLoader);
		applicationLoader.getOrCreateModule(app, ModuleDef.DEFAULT_MODULE_NAME, "");
		IList<ClassDef> cds = GapList.create();
		for (String classPath : classPaths) {
			ModuleDef ud = applicationLoader.getOrCreateModule(app, JavaModuleHelper.getSourceModuleName(classPath), classPath);
			JavassistTools.appendJarFile(classPath);
			for (String className : getClassNames(classPath)) {
				ClassDef cd = applicationLoader.getOrCreateClassInModule(ud, className);
				analyzeClass(cd, JavassistTools.getClass(className));
				cds.add(cd);
			}
		}
		// The hierarchy is loaded first, so that an access through a class to an inherited member is one to that member
		if (loadHierarchy) {
			Set<ClassDef> progress = new HashSet<>();
			cds.forEach(cd -> loadHierarchy(cd, progress));
		}
		cds.forEach(this::analyzeAccess);

		ClassPathTools.ClassPathResources sources = new ClassPathTools.ClassPathResources();
		for (String sourcePath : sourcePaths) {
			for (String file : getFiles(sourcePath, ".java")) {
				sources.getResources().add(ClassPathTools.ClassPathResource.ofPaths(FilePath.of(sourcePath, file), FilePath.of(file)));
			}
		}
		applicationSourceLoader.linkSourceFiles(sources);
		if (!loadSourceOnDemand) {
			applicationSourceLoader.loadSourceFiles(app, sources);
		}
		return app;
	}

	/**
	 * Apply the bytecode of a class to its definition and create its declared fields and methods.
	 */
	void analyzeClass(ClassDef cd, CtClass cc) {
		applicationLoader.applyCtClass(cd, cc);
		for (CtField cf : cc.getDeclaredFields()) {
			applicationLoader.getOrCreateFieldByDeclaration(cd, cf);
		}
		for (CtBehavior cb : cc.getDeclaredBehaviors()) {
			applicationLoader.getOrCreateMethodByDeclaration(cd, cb);
		}
		if (cc.getClassInitializer() != null) {
			applicationLoader.getOrCreateMethodByDeclaration(cd, cc.getClassInitializer());
		}
	}

	/**
	 * Read the accesses to classes, methods and fields from the bytecode of the declared methods of a class.
	 */
	void analyzeAccess(ClassDef cd) {
		for (MethodDef md : cd.getDeclaredMethods().filter(m -> m.getDeclaringClass() == cd)) {
			try {
				md.getCtBehavior().instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall e) {
						addAccessMethod(md, e.getClassName(), e.getMethodName(), e.getSignature(), e.isSuper(), e);
					}

					@Override
					public void edit(ConstructorCall e) {
						addAccessMethod(md, e.getClassName(), null, e.getSignature(), e.isSuper(), e);
					}

					@Override
					public void edit(NewExpr e) {
						addAccessMethod(md, e.getClassName(), null, e.getSignature(), false, e);
					}

					@Override
					public void edit(FieldAccess e) {
						FieldDef fd = applicationLoader.getOrCreateFieldByAccess(cd, e.getClassName(), e.getFieldName(), e.getSignature());
						AccessField af = new AccessField(md, fd, e.isWriter() ? AccessField.AccessMode.WRITE : AccessField.AccessMode.READ);
						addAccess(md.accessFields, af, e);
						addAccessClass(cd, fd.getDeclaringClass());
					}

					@Override
					public void edit(Cast e) {
						addAccessClass(cd, e::getType);
					}

					@Override
					public void edit(Instanceof e) {
						addAccessClass(cd, e::getType);
					}
				});
			} catch (CannotCompileException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	void addAccessMethod(MethodDef md, String className, String methodName, String signature, boolean isSuper, Expr e) {
		ClassDef cd = md.getDeclaringClass();
		MethodDef accessed = applicationLoader.getOrCreateMethodByAccess(cd, className, methodName, signature);
		AccessMethod am = new AccessMethod(md, accessed);
		am.accessSuper = isSuper;
		addAccess(md.accessMethods, am, e);
		addAccessClass(cd, accessed.getDeclaringClass());
	}

	<T extends AccessMember> void addAccess(Collection<T> accesses, T access, Expr e) {
		if (!accesses.contains(access)) {
			access.setFileName(e.getFileName());
			access.setLineNumber(e.getLineNumber());
			accesses.add(access);
		}
	}

	/** Type of a cast or instanceof, which Javassist must find to name it */
	interface TypeSupplier {
		CtClass get() throws NotFoundException;
	}

	void addAccessClass(ClassDef cd, TypeSupplier type) {
		try {
			addAccessClass(cd, applicationLoader.getOrCreateClassFromModule(cd.getDeclaringModule(), type.get().getName()));
		} catch (NotFoundException e) {
			LOG.debug("Type accessed by {} not found: {}", cd, e.getMessage());
		}
	}

	void addAccessClass(ClassDef cd, ClassDef accessed) {
		AccessClass ac = new AccessClass(cd, accessed);
		if (!cd.accessClasses.contains(ac)) {
			cd.accessClasses.add(ac);
		}
	}

	/**
	 * @return names of the classes in a class folder or jar
	 */
	IList<String> getClassNames(String classPath) {
		IList<String> files;
		if (Files.isDirectory(Paths.get(classPath))) {
			files = getFiles(classPath, ".class");
		} else {
			try (JarFile jar = new JarFile(classPath)) {
				files = GapList.create(jar.stream().map(je -> je.getName()).filter(n -> n.endsWith(".class") && !n.startsWith("META-INF/"))
						.collect(Collectors.toList()));
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot read " + classPath, e);
			}
		}
		files.transform(f -> f.substring(0, f.length() - ".class".length()).replace('/', '.'));
		return files;
	}

	/**
	 * @return paths relative to dir (with '/') of the files with given extension
	 */
	IList<String> getFiles(String dir, String ext) {
		Path root = Paths.get(dir);
		try (Stream<Path> paths = Files.walk(root)) {
			return GapList.create(paths.filter(p -> p.toString().endsWith(ext) && Files.isRegularFile(p))
					.map(p -> root.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList()));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + dir, e);
		}
	}

	/**
	 * Load complete class.
	 */
	boolean loadClass(ClassDef cd, String clazz) {
		LOG.debug("loadClass: {}", clazz);
		CtClass cc = JavassistTools.getClass(clazz);
		if (cc == null) {
			return false;
		}
		analyzeClass(cd, cc);
		return true;
	}

	/**
	 * Load class signature.
	 *
	 * @return true if class is completely loaded otherwise false.
	 * 		<br/>If the class itself cannot be loaded, its state is set to "REFERENCED".
	 */
	boolean loadHierarchy(ClassDef cd, Set<ClassDef> progress) {
		// A class already in progress counts as complete here, so a cycle in the type graph does
		// not mark it incomplete. The outermost call for that class sets its final state.
		if (!progress.add(cd)) {
			// Recursion, already being loaded
			return true;
		}

		// Later calls reuse the stored result without loading again. Only HIERARCHY yields true;
		// REFERENCED and LOCAL both yield false.
		if (cd.isLoadingDone()) {
			return (cd.getLoadingState() == ClassDef.LoadingState.HIERARCHY);
		}

		if (cd.getCtClass() == null) {
			// Class not yet loaded
			if (!loadClass(cd, cd.getName())) {
				// Class name not found
				cd.loadingState = ClassDef.LoadingState.REFERENCED;
				// Marking the class done stops later calls from retrying a lookup that already
				// failed.
				cd.loadingDone = true;
				return false;
			}
		}

		// Each result is combined with &=, which does not short-circuit. Every referenced type is
		// still loaded after the first failure, but one failure leaves this class LOCAL instead of
		// HIERARCHY.
		boolean all = true;
		ClassDef c1 = cd.getSuperclass();
		if (c1 != null) {
			all &= loadHierarchy(c1, progress);
		}
		IList<ClassDef> intfs = cd.getInterfaces();
		for (ClassDef c2 : intfs) {
			all &= loadHierarchy(c2, progress);
		}

		// Supertypes were loaded first, and their own inherited members were merged during their
		// recursion. This merge therefore takes in members from the whole chain. The field and
		// method loops below also visit the inherited members.
		addChildMembers(cd);

		// Fields
		for (FieldDef fd : cd.getFieldDefs()) {
			all &= loadHierarchy(fd.getFieldType(), progress);
		}

		// Methods
		for (MethodDef md : cd.getMethodDefs()) {
			// Parameters, return type and exception types may each be null, so each is checked
			// separately.
			if (md.getParams() != null) {
				for (ParameterDef rd : md.getParams()) {
					all &= loadHierarchy(rd.getParamType(), progress);
				}
			}
			if (md.getReturnType() != null) {
				all &= loadHierarchy(md.getReturnType(), progress);
			}
			if (md.getExceptionTypes() != null) {
				for (ClassDef et : md.getExceptionTypes()) {
					all &= loadHierarchy(et, progress);
				}
			}
		}

		cd.loadingState = all ? ClassDef.LoadingState.HIERARCHY : ClassDef.LoadingState.LOCAL;
		cd.loadingDone = true;

		return all;
	}

	/**
	 * Ensure the hierarchy were classDef is located is available for analysis.
	 */
	void fillHierachy(ClassDef cd) {
		ClassDef superClass = cd.getSuperclass();
		// The recursion stops at java.lang.Object. The superclass is used without a null check, so
		// every class passed in must have one.
		if (!superClass.getName().equals("java.lang.Object")) {
			fillHierachy(superClass);
		}
		// The superclass is filled first so that its inherited members are already present when
		// this class copies them.
		addChildMembers(cd);
	}

	/**
	 * Add inherited fields and methods.
	 */
	void addChildMembers(ClassDef cd) {
		LOG.debug("addChildMembers {}", cd);

		// This is a scratch holder that only collects candidate inherited members; it is never
		// attached to the application.
		ClassDef members = new ClassDef(cd.getDeclaringModule(), cd.getDeclaringPackage(), cd.getName());
		// Typed names of fields found ambiguous across supertypes. The set is shared by the
		// superclass and all interfaces, so a later supertype cannot add such a field back.
		Set<String> duplicates = new HashSet<>();

		if (cd.getSuperclass() != null) {
			addChildMembers(cd, cd.getSuperclass(), members, duplicates);
		}
		for (ClassDef child : cd.getInterfaces()) {
			addChildMembers(cd, child, members, duplicates);
		}
		// Add members not overriden
		for (FieldDef fd : members.getFieldDefs()) {
			// Members declared by the class itself hide inherited ones. Fields match by name only;
			// methods match by name and Java signature.
			if (cd.getField(fd.getName()) == null) {
				cd.getFieldDefs().add(fd);
			}
		}
		for (MethodDef md : members.getMethodDefs()) {
			if (cd.getMethod(md.getName(), md.getJavaSignature()) == null) {
				cd.getMethodDefs().add(md);
			}
		}
	}

	/**
	 * Add fields and methods from one child.
	 */
	void addChildMembers(ClassDef cd, ClassDef child, ClassDef members, Set<String> duplicates) {
		IList<FieldDef> fields = getAccessibleFields(child, cd);
		for (FieldDef fd : fields) {
			String uname = fd.getTypedName();
			if (!duplicates.contains(uname)) {
				// A field name seen in two supertypes is reported as ambiguous, and neither copy
				// is kept. The same field reached through two supertypes is kept.
				FieldDef oldFd = members.getField(fd.getName());
				if (oldFd == null) {
					members.getFieldDefs().add(fd);
				} else if (oldFd != fd) {
					recordProblem(JavaAnalyzer.AmbiguousMember, fd, oldFd);
					members.getFieldDefs().remove(oldFd);
					duplicates.add(uname);
				}
			}
		}

		IList<MethodDef> methods = getAccessibleMethods(child, cd);
		for (MethodDef md : methods) {
			String uname = md.getTypedName();
			// For methods the first supertype wins. The superclass is merged before the
			// interfaces, so its methods take precedence for the same typed name.
			MethodDef oldMd = members.getMethodByTypedName(uname);
			if (oldMd == null) {
				members.getMethodDefs().add(md);
			}
		}
	}

	/**
	 * Return list of accessible fields from super class.
	 */
	IList<FieldDef> getAccessibleFields(ClassDef child, ClassDef caller) {
		// Only members whose access allows the scope of the caller relative to that supertype are
		// inherited.
		Access scope = analyzerReflection.getAccessScope(caller, child);
		return child.getFieldDefs().filter(fd -> fd.getAccess().canAccessFrom(scope));
	}

	/**
	 * Return list of accessible methods from super class (constructors and class constructors are not inherited).
	 */
	IList<MethodDef> getAccessibleMethods(ClassDef child, ClassDef caller) {
		Access scope = analyzerReflection.getAccessScope(caller, child);
		return child.getMethodDefs().filter(md -> !md.isConstructor() && !md.isClassConstructor() && md.getAccess().canAccessFrom(scope));
	}

	/**
	 * Add classes, methods, fields which were left out in the first pass.
	 */
	void addInformation(ApplicationDef ad) {
		ad.getClassDefs().forEach(this::addInformation);
	}

	void addInformation(ClassDef cd) {
		// The class is looked up again, and the result is applied even when the lookup returns
		// null.
		if (cd.getCtClass() == null) {
			CtClass cc = JavassistTools.getClass(cd.getName());
			LOG.debug("Adding information for {}: {}", cd, cc);
			applicationLoader.applyCtClass(cd, cc);
		}

		// Members are completed only when a CtClass exists, because their lookups go through the
		// declaring class's CtClass.
		if (cd.getCtClass() != null) {
			cd.getMethodDefs().forEach(this::addInformation);

			cd.getFieldDefs().forEach(this::addInformation);
		}
	}

	void addInformation(MethodDef md) {
		if (md.getCtBehavior() == null) {
			CtMethod cm = JavassistTools.getMethods(md.getDeclaringClass().getCtClass(), md.getName()).stream()
				.filter(m -> ReflectSignature.getJavaSignatureFromBytecodeSignature(m.getSignature()).equals(md.getJavaSignature()))
				.findFirst().orElse(null);
			LOG.debug("Adding information for {}: {}", md, cm);
			applicationLoader.applyCtBehavior(md, cm);
		}
	}

	void addInformation(FieldDef fd) {
		if (fd.getCtField() == null) {
			CtField cf = JavassistTools.getField(fd.getDeclaringClass().getCtClass(), fd.getName());
			LOG.debug("Adding information for {}: {}", fd, cf);
			applicationLoader.applyCtField(fd, cf);
		}
	}

	/**
	 * Remove classes matching predicate.
	 *
	 * @param app		Application
	 * @param predicate	Predicate for classes to be removed
	 */
	public void removeClasses(ApplicationDef app, Predicate<ClassDef> predicate) {
		// Classes are removed first, so that only the remaining classes decide which packages and
		// modules stay.
		app.getClassDefs().removeIf(predicate);

		// Clean packages and modules
		Set<PackageDef> usedPds = new HashSet<>();
		Set<ModuleDef> usedMds = new HashSet<>();

		// The default module and package, both with an empty name, are kept even when no class
		// uses them.
		ModuleDef md = app.getModuleDef("");
		PackageDef pd = app.getPackageDef("");
		usedMds.add(md);
		usedPds.add(pd);

		app.getClassDefs().forEach(cd -> {
			usedPds.add(cd.getDeclaringPackage());
			usedMds.add(cd.getDeclaringModule());
		});

		app.modules.retainAll(usedMds);
		app.packages.retainAll(usedPds);
	}

}
