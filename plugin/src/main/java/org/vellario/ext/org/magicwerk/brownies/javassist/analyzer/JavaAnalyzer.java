package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.vellario.ext.javassist.CannotCompileException;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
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
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassPathTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.helper.JavaModuleHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserReader;
import org.vellario.ext.org.slf4j.Logger;

/**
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
	JavaAnalyzer2 javaAnalyzer2 = new JavaAnalyzer2();

	IList<String> classPaths = GapList.create();
	IList<String> sourcePaths = GapList.create();
	IList<String> problems = GapList.create();

	public JavaAnalyzer() {
		javaAnalyzer2.javaAnalyzer = this;
		javaAnalyzer2.applicationLoader = applicationLoader;
	}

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
			cds.forEach(cd -> javaAnalyzer2.loadHierarchy(cd, progress));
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

}
