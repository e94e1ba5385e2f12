/*
 * Reads and parses the Java source files of an application and links the parsed declarations to
 * its class, method and field model. init copies the loading switches from the JavaAnalyzer and
 * has to run before loading; linkSourceFiles registers the files that attachSource and loadSource
 * later look up by a class's relative source path. Each file goes through loadSourceFile, which
 * reads, parses and scores source properties as the switches demand. addSource then stores the
 * result on a SourceDef and, when a unit is present, matches its types, fields and methods to
 * model items. Mismatches are recorded as problems on the analyzer, and items searched without a
 * match get a null declaration as a marker.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ObjectCreationExpr;

import java.util.HashMap;
import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.CollectionMatcher;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.concurrent.ExecutorServiceTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassPathTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectModifier;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.helper.JavaModuleHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserReader;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Handle source loading for an application.
 */
public class ApplicationSourceLoader {

	static final Logger LOG = LogbackTools.getLogger();

    /**
     * Copied from the analyzer in init; until then only compilation units are supported and
     * on-demand loading is off.
     */
    boolean supportSourceText;
    boolean supportCompilationUnit = true;
    boolean supportModules;

	boolean loadSourceOnDemand;
	
	/** Source files (Java: path relative to source path, Compiled: full path) for this application */
	ClassPathTools.ClassPathResources sourceFiles = new ClassPathTools.ClassPathResources();
	
	/**
	 * Property list keyed by property name; each loaded text is scored against every entry in
	 * applySourceProperties.
	 */
	Key1List<SourceProperty, String> sourceProperties = new Key1List.Builder<SourceProperty, String>().withPrimaryKey1Map(SourceProperty::getName).build();
	
	JavaAnalyzer javaAnalyzer;
	ApplicationLoader applicationLoader;
	JavaParserReader javaParserReader;

	public ApplicationSourceLoader(ApplicationLoader applicationLoader) {
		// All three collaborators are checked for null here, before any file is loaded.
		this.applicationLoader = CheckTools.checkNonNull(applicationLoader);
		this.javaAnalyzer = CheckTools.checkNonNull(applicationLoader.getJavaAnalyzer());
		this.javaParserReader = CheckTools.checkNonNull(javaAnalyzer.javaParserReader);
	}
	
	void init() {
		this.loadSourceOnDemand = javaAnalyzer.loadSourceOnDemand;
		this.supportModules = javaAnalyzer.supportModules;
		this.supportSourceText = javaAnalyzer.supportSourceText;
	}

	public Key1List<SourceProperty, String> getSourceProperties() {
		return this.sourceProperties;
	}
	
	public void linkSourceFiles(ClassPathTools.ClassPathResources sourceFiles) {
		// Appends to the existing resources, so repeated calls accumulate files rather than
		// replacing them.
		this.sourceFiles.getResources().addAll(sourceFiles.getResources());
	}
	
	public void attachSource(MethodDef md) {
		// Loading the declaring class attaches all of its members at once; the method only needs
		// its own marker afterwards.
		attachSource(md.getDeclaringClass());
		
		if (!md.methodDecl.hasData()) {
			// Mark empty as it has been searched in source
			md.methodDecl.set(null);
		}
	}
	
	public void attachSource(FieldDef fd) {
		attachSource(fd.getDeclaringClass());
		
		if (!fd.fieldDecl.hasData()) {
			// Mark empty as it has been searched in source
			fd.fieldDecl.set(null);
		}
	}
	
	public void attachSource(ClassDef cd) {
		// Already attached or already searched: through this path a class is looked up in its
		// source at most once.
		if (cd.classDecl.hasData()) {
			return;
		}
		
		doLoadSource(cd, true);
		
		if (!cd.classDecl.hasData()) {
			// Mark empty as it has been searched in source
			cd.classDecl.set(null);
		}
	}
	
	/**
	 * Unlike attachSource this neither forces parsing nor sets the null marker, so a later
	 * attachSource can still search the file.
	 */
	public void loadSource(ClassDef cd) {
		if (cd.classDecl.hasData()) {
			return;
		}
		
		doLoadSource(cd, false);
	}
	
	public void doLoadSource(ClassDef cd, boolean attach) {
		// Classes with no relative source path, or with no matching registered file, are skipped
		// without a problem being recorded.
		FilePath sourceFile = cd.getSourceRelativePath();
		if (sourceFile != null) {
			ClassPathTools.ClassPathResource cpr = this.sourceFiles.getResource(sourceFile);
			if (cpr != null) {
				loadSourceFile(cd.getApplication(), cpr, attach);
			}
		}
	}
	
	public void loadSourceFiles(ApplicationDef app, ClassPathTools.ClassPathResources sourceFiles) {
		// Loads the given resources, not the registered ones; calls may run on executor threads,
		// and addSource is synchronized so the shared model updates happen one at a time.
		new ExecutorServiceTools.IterateExecutor().executeConsumerGetValue(
				Iterate.of(sourceFiles.getResources()), s -> loadSourceFile(app, s, false));
	}
	
	void loadSourceFile(ApplicationDef app, ClassPathTools.ClassPathResource cpr, boolean attachCompilationUnit) {
		LOG.debug("loadSourceFile: {}", cpr);
		
		// A resource without a class path dir is known only by its full path; its relative path
		// must be rebuilt from the parsed package, so it is always read and parsed.
		boolean isCompiledFile = cpr.getClassPathDir().isEmpty();
		// Parse eagerly when units are kept or when nothing will be loaded on demand later.
		boolean loadCompilationUnit = this.supportCompilationUnit || !this.loadSourceOnDemand;
		
		String src = null;
		// Text is read only if it is kept, parsed, needed for attaching, or needed to compute the package.
		if (this.supportSourceText || loadCompilationUnit || attachCompilationUnit || isCompiledFile) {
			// Example: with text and units unsupported, on-demand loading on, attach false and a
			// normal resource, nothing is read; src and cu stay null and addSource only registers
			// the SourceDef.
			src = readSourceFile(cpr.getFullPath());
		}
		
		Map<String, Boolean> sourcePropertyMap = null;
		if (src != null) {
			sourcePropertyMap = applySourceProperties(src);
		}
		CompilationUnit cu = null;
		// Property scoring needs only text, but parsing needs one of these three reasons; text
		// read only for supportSourceText is not parsed.
		if (src != null && (loadCompilationUnit || attachCompilationUnit || isCompiledFile  )) {
			cu = parseSourceText(src); 
		}
		
		if (isCompiledFile) {
			// Replaces the resource so addSource sees the module dir and relative path derived
			// from the package.
			cpr = getClassPathResource(cpr.getFullPath(), cu);
		}
		
		// Text and unit serve the steps above even when they are not kept; here each is dropped
		// according to its switch before storing.
		if (!this.supportSourceText) {
			src = null;
		}
		if (!this.supportCompilationUnit) {
			cu = null;
		}
		
		addSource(app, cpr, src, sourcePropertyMap, cu);
	}
	
	Map<String, Boolean> applySourceProperties(String src) {
		Map<String, Boolean> sourcePropertyMap = new HashMap<>();
		for (SourceProperty sp : this.sourceProperties) {
			boolean needsParse = sp.needsParsedSource(src);
			sourcePropertyMap.put(sp.getName(), needsParse);
		}
		return sourcePropertyMap;
	}
	
	synchronized void addSource(ApplicationDef app, ClassPathTools.ClassPathResource sourceFile, String src, Map<String, Boolean> sourcePropertyMap, CompilationUnit cu) {
		// Module name and directory come from the class path dir, so files under one dir share one
		// SourceModuleDef; an existing SourceDef is reused and its three fields overwritten.
		String moduleDir = sourceFile.getClassPathDir().getPath();
		
		String name = JavaModuleHelper.getSourceModuleName(moduleDir);
		SourceModuleDef od = this.applicationLoader.getOrCreateSourceModule(app, name, moduleDir);
		
		SourceDef sd = this.applicationLoader.getOrCreateSource(od, sourceFile.getRelativePath().getPath());

		sd.sourceText = src;
		sd.sourcePropertyMap = sourcePropertyMap;
		sd.compilationUnit = cu;
		
		// Matching runs only with a unit, so files stored without one are attached later through
		// supplyCompilationUnit.
		if (cu != null) {
			attachSource(sd);
		}
	}
	
	public void supplySourceText(SourceDef sd) {
		// Nothing to do when text is present or when on-demand loading is off, since loading then
		// already decided what to keep.
		if (sd.sourceText != null || !this.loadSourceOnDemand) {
			return;
		}
		
		// Stored even when supportSourceText is false, unlike the text read in
		// supplyCompilationUnit.
		sd.sourceText = readSourceFile(sd);
	}
	
	public void supplyCompilationUnit(SourceDef sd) {
		if (sd.compilationUnit != null || !this.loadSourceOnDemand) {
			return;
		}
		
		// Reuses kept text to avoid a second read; a file that cannot be read leaves the unit null
		// and attaches nothing.
		String sourceText = sd.getSourceText();
		if (sourceText == null) {
			sourceText = readSourceFile(sd);
		}
		if (sourceText == null) {
			return;
		}
		
		sd.compilationUnit = parseSourceText(sourceText);
		
		// Attach source
		attachSource(sd);
		
		// Text read only for parsing is kept only when text support is on.
		if (this.supportSourceText) {
			sd.sourceText = sourceText;
		}
	}
	
	String readSourceFile(SourceDef sd) {
		return readSourceFile(sd.getFullPath());
	}
	
	String readSourceFile(FilePath sourceFile) {
		return this.javaParserReader.readCompilationFile(sourceFile);
	}
	
	CompilationUnit parseSourceText(String sourceText) {
		return this.javaParserReader.parseCompilationUnit(sourceText);
	}
	
	/**
	 * Compute class path resource from file using its package and its name.
	 * 
	 * @param sourceFile full path of input file
	 * @param cu compilation unit
	 * @return class path resource
	 */
	static ClassPathTools.ClassPathResource getClassPathResource(FilePath sourceFile, CompilationUnit cu) {
		// TODO: for static classes we might have no package, but something like foo.A.Bar.class
		String pkg = JavaParserTools.getPackageName(cu);
		// The package's path joined with the file's own name forms the relative path, so Foo.java
		// in package a.b gets the path of a.b followed by Foo.java; the full path stays as the
		// file location.
		FilePath relFile = FilePath.of(ClassTools.getPathFromClass(pkg), sourceFile.getName());
		return ClassPathTools.ClassPathResource.ofPaths(sourceFile, relFile);
	}
	
	void attachSource(SourceDef sd) {
		ApplicationDef app = sd.getApplication();
		CompilationUnit cu = sd.getCompilationUnit();
		
		// package-info.java carries a package declaration rather than types, so it is linked to
		// the package's info class.
		if ("package-info.java".equals(sd.getName())) {
			attachSourcePackage(app, cu);
		} else {
			attachSourceClass(app, cu);
		}
	}	
	
	/**
	 * Handle package info.
	 * 
	 * It is difficult to find out if package-info.java has really associations (annotations, documentation),
	 * as this requires resolving the annotations!
	 */
	void attachSourcePackage(ApplicationDef app, CompilationUnit cu) {
		String pkgName = JavaParserTools.getPackageName(cu);
		PackageDeclaration pe = JavaParserTools.getPackageDeclaration(cu);
		
		ClassDef cd = getPackageInfoClass(app, pkgName);
		
		// When the package or its info class is missing, a problem is recorded only if
		// needsPackageInfoClass asks for one.
		if (cd == null) {
			if (needsPackageInfoClass(pe)) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, pkgName);
			}
			return;
		}
		
		// A second source for the same package is reported, yet the newer declaration still
		// replaces the old one.
		if (cd.classDecl.getIfExists() != null) {
			this.javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, pkgName);
		}
		
		cd.classDecl.set(pe);
	}
	
	boolean needsPackageInfoClass(PackageDeclaration pe) {
		JavassistAnnotations.AnnotationSetCt ans = JavaParserTools.getPackageAnnotations(
				pe, JavaParserTools.ResolveMode.DONT_RESOLVE);
		
		if (!ans.getAnnotations().isEmpty()) {
			// Annotated packages are currently not treated as needing a package-info class either
			return false;
		}

		return false;
	}

	ClassDef getPackageInfoClass(ApplicationDef app, String pkgName) {
		PackageDef pd = SourceHelper.getPackageDef(app, pkgName);
		
		// An unknown package yields null, which the caller treats as having no info class.
		if (pd == null) {
			return null;
		}
		
		return pd.getPackageInfo();
	}
	
	void attachSourceClass(ApplicationDef app, CompilationUnit cu) {
		// Keys are the unit's type nodes, including those handled below as object creation
		// expressions, mapped to the names used to find each ClassDef.
		Map<Node, String> typesMap = JavaParserTools.getAllTypesMap(cu);
		for (Map.Entry<Node, String> type : typesMap.entrySet()) {
			String typeName = type.getValue();
			ClassDef cd = SourceHelper.getClassDef(app, typeName);
			if (cd == null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, typeName);
				continue;
			}
			
			// Duplicates are reported but the later declaration wins; its fields and methods are
			// then matched against the same class.
			if (cd.classDecl.getIfExists() != null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, typeName);
			}

			Node td = type.getKey();
			cd.classDecl.set(td);
			attachSourceFields(cd, td);
			attachSourceMethods(cd, td);
		}
	}

	void attachSourceFields(ClassDef cd, Node type) {
		IList<VariableDeclarator> fes = null;
		// Any node that is not a TypeDeclaration is cast to ObjectCreationExpr, so only these two
		// kinds can be passed in.
		if (type instanceof TypeDeclaration) {
			fes = JavaParserTools.getFields((TypeDeclaration<?>) type);
		} else {
			fes = JavaParserTools.getFields((ObjectCreationExpr) type);
		}
		// The source declares only the class's own members, not the ones loaded with the hierarchy
		IList<FieldDef> fds = cd.getDeclaredFields().filter(fd -> fd.getDeclaringClass() == cd);
		for (VariableDeclarator fe : fes) {
			// Declarations with no FieldDef are reported and skipped; duplicates are reported and
			// then overwritten.
			FieldDef fd = SourceHelper.getFieldDef(cd, fe);
			// TODO: ignore problem if synthetic?
			if (fd == null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, JavaParserTools.getQualifiedName(fe));
				continue;
			}
			if (fd.fieldDecl.getIfExists() != null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, JavaParserTools.getQualifiedName(fe));
			}
			fd.fieldDecl.set(fe);
		}
		
		for (FieldDef fd : fds) {
			// Own fields left unmatched get the null marker; synthetic and enum fields are marked
			// without a problem.
			if (!fd.fieldDecl.hasData()) {
				if (needsSourceDefinition(fd)) {
					this.javaAnalyzer.recordProblem(JavaAnalyzer.NoSourceFoundForObject, fd.getQualifiedName());
				}
				fd.fieldDecl.set(null);
			}
		}
	}
	
	boolean needsSourceDefinition(FieldDef fd) {
		if (ReflectModifier.isSynthetic(fd.getModifiers())) {
			return false;
		}
		
		if (ReflectModifier.isEnum(fd.getModifiers())) {
			return false;
		}
		
		return true;
	}

	void attachSourceMethods(ClassDef cd, Node type) {
		IList<MethodDef> mds = cd.getDeclaredMethods();
		// Class constructors are excluded from matching, since needsSourceDefinition treats them
		// as having no source, and so are the inherited methods.
		mds = mds.filter(m -> !m.isClassConstructor() && m.getDeclaringClass() == cd);
		// Annotation members are looked up one by one, while other types match possibly overloaded
		// methods by name and parameters.
		if (type instanceof AnnotationDeclaration) {
			AnnotationDeclaration ad = (AnnotationDeclaration) type;
			IList<AnnotationMemberDeclaration> amds = JavaParserTools.getAnnotationMethods(ad);
			attachSourceAnnotationMembers(cd, mds, amds);
		} else {
			IList<CallableDeclaration<?>> mes;
			if (type instanceof TypeDeclaration<?>) {
				mes = JavaParserTools.getMethods((TypeDeclaration) type);
			} else {
				mes = JavaParserTools.getMethods((ObjectCreationExpr) type);
			}
			attachSourceMethod(mds, mes);
		}
		
		// Report and mark methods without source declaration
		for (MethodDef md : mds) {
			// Only the filtered own methods get the marker here; inherited methods and class
			// constructors are left as they were.
			if (!md.methodDecl.hasData()) {
				if (needsSourceDefinition(md)) {
					this.javaAnalyzer.recordProblem(JavaAnalyzer.NoSourceFoundForObject, md.getQualifiedName());
				}
				md.methodDecl.set(null);
			}
		}
	}
	
	void attachSourceMethod(IList<MethodDef> mds, IList<CallableDeclaration<?>> mes) {
		// Groups both sides by method name and pairs within a group by parameter match; with
		// unmatched included, declarations without a MethodDef come back mapped to null. For
		// example, source foo(int) and foo(String) against a model with only foo(int) leaves
		// foo(String) null and reported.
		Map<CallableDeclaration<?>, MethodDef> result = CollectionMatcher.of(mds, mes)
			.setGroupFunctions(md -> md.getName(), me -> JavaParserTools.getMethodName(me))
			.setMatchFunction((md, me) -> SourceHelper.matchParameters(me, md))
			.setIncludeUnmatched(true).select();

		for (Map.Entry<CallableDeclaration<?>, MethodDef> entry : result.entrySet()) {
			CallableDeclaration<?> me = entry.getKey();
			MethodDef md = entry.getValue();
			if (md == null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, JavaParserTools.getQualifiedName(me));
				continue;
			}
			if (md.methodDecl.getIfExists() != null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, JavaParserTools.getQualifiedName(me));
			}
			md.methodDecl.set(me);
		}
	}

	void attachSourceAnnotationMembers(ClassDef cd, IList<MethodDef> mds, IList<AnnotationMemberDeclaration> amds) {
		for (AnnotationMemberDeclaration amd : amds) {
			// Annotation members are looked up directly on the class instead of through the
			// filtered list.
			MethodDef md = SourceHelper.getMethodDef(cd, amd);
			if (md == null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, JavaParserTools.getQualifiedName(amd));
				continue;
			}
			if (md.methodDecl.getIfExists() != null) {
				this.javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, JavaParserTools.getQualifiedName(amd));
			}
			md.methodDecl.set(amd);
		}
	}

	boolean needsSourceDefinition(MethodDef md) {
		// The shared static analyzerMethods is pointed at this method first; every check below
		// reads that state, so it must be set before them.
		JavaAnalyzer.analyzerMethods.setMethod(md);
		
		if (JavaAnalyzer.analyzerMethods.isSynthetic()) {
			return false;
		}
		
		if (JavaAnalyzer.analyzerMethods.isEnumMethod()) {
			return false;
		}
		
		// Some constructors have no source, e.g. default constructor
		if (md.isConstructor()) {
			// Class constructors and possible default constructors count as having no source.
			if (JavaAnalyzer.analyzerMethods.isClassConstructor()) {
				// No source
				return false;
			}
			
			if (JavaAnalyzer.analyzerMethods.isPossibleDefaultConstructor()) {
				return false;
			}
		}
		
		return true;
	}

}
