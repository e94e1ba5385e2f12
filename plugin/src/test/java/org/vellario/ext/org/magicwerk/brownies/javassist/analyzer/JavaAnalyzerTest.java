/*
 * Compiles the demo sources in the test resource folder "analyzer" once into a classes folder
 * under the temporary folder, and packs the same class files into demo.jar. Then it builds the
 * shared model app from the folder with the sources attached. Most tests query app. Others build
 * new models with other options (hierarchy loading, all sources at once, merging) or from small
 * programs compiled into subfolders of the same temporary folder. The static fields are set only
 * by compile, and the tests rely on that order.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.javassist.TestCompiler;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField.AccessMode;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaCheckerTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;

/**
 * Jobs A4-A9 on the demo classes in test resources "analyzer", compiled by the test: build the application
 * model of a class folder or jar, query it, hierarchy and call graphs, rule checks, attach sources, merge and print.
 */
class JavaAnalyzerTest {

	@TempDir
	static Path tmp;
	static Path sources;
	static Path classes;
	static Path jar;
	/**
	 * Model from the classes folder with the sources attached, built once and only read by the
	 * tests.
	 */
	static ApplicationDef app;

	@BeforeAll
	static void compile() throws Exception {
		// Converts the resource URL to a Path so the demo sources can be walked and handed to the
		// compiler.
		sources = Paths.get(JavaAnalyzerTest.class.getResource("/analyzer").toURI());
		classes = Files.createDirectories(tmp.resolve("classes"));
		// -g keeps line numbers and variable names, which the source line check relies on.
		List<String> args = new ArrayList<>(List.of("-g", "-d", classes.toString()));
		args.addAll(files(sources));
		// Exit code 0 means all sources compiled. Otherwise the whole class fails in setup.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

		jar = tmp.resolve("demo.jar");
		try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar))) {
			for (String file : files(classes)) {
				// Jar entry names are paths relative to the classes folder with forward slashes,
				// so a Windows separator is replaced.
				jos.putNextEntry(new JarEntry(classes.relativize(Paths.get(file)).toString().replace('\\', '/')));
				jos.write(Files.readAllBytes(Paths.get(file)));
			}
		}
		app = new JavaAnalyzer().addClassPath(classes.toString()).addSourcePath(sources.toString()).analyze();
	}

	/**
	 * Files.walk holds directory handles until its stream is closed, so try-with-resources is
	 * needed. Only regular files are kept.
	 */
	static List<String> files(Path dir) throws Exception {
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
		}
	}

	static ClassDef cls(ApplicationDef ad, String name) {
		return ad.getClassDef("demo." + name);
	}

	@Test
	void buildModelOfClassFolderAndJar() {
		// The folder model and a model from the jar must give the same structure.
		for (ApplicationDef ad : List.of(app, new JavaAnalyzer().addClassPath(jar.toString()).analyze())) {
			ClassDef circle = cls(ad, "Circle");
			ModuleDef ud = circle.getDeclaringModule();
			assertFalse(ud.isDefaultModule());
			assertSame(ud, cls(ad, "Main").getDeclaringModule());
			assertSame(ud, circle.getDeclaringPackage().getDeclaringModule());
			// Circle, Main and the package share one module that is not the default module.
			assertSame(ad.getPackageDef("demo"), circle.getDeclaringPackage());
			// Classes only referenced stay in the default module
			assertTrue(ad.getClassDef("java.io.PrintStream").getDeclaringModule().isDefaultModule());

			// Typed names put the parameter types after the name. The constructor is listed under
			// the class name.
			assertEquals(Set.of("Circle(double)", "area()", "name()"), circle.getDeclaredMethods().stream().map(MethodDef::getTypedName).collect(Collectors.toSet()));
			assertEquals(Set.of("radius"), circle.getDeclaredFields().stream().map(FieldDef::getName).collect(Collectors.toSet()));

			// count++ reads and writes the field inherited from Base
			MethodDef area = circle.getMethod("area", "()");
			assertEquals(Set.of(AccessMode.READ, AccessMode.WRITE), area.getAccessFields().stream()
					.filter(af -> af.getAccessedField().getName().equals("count")).map(AccessField::getAccessMode).collect(Collectors.toSet()));
			// Picks the call whose target is declared in Base, which is the super call in name().
			AccessMethod superName = circle.getMethod("name", "()").getAccessMethods().stream()
					.filter(am -> am.getAccessedMethod().getDeclaringClass() == cls(ad, "Base")).findFirst().get();
			assertTrue(superName.isAccessSuper());
			assertEquals(18, superName.getLineNumber());
			assertEquals("Circle.java", superName.getFileName());

			MethodDef main = cls(ad, "Main").getMethod("main", "(java.lang.String[])");
			// Identity comparison holds because the model keeps one MethodDef for each method.
			AccessMethod create = main.getAccessMethods().stream().filter(am -> am.getAccessedMethod() == circle.getMethod("Circle", "(double)")).findFirst().get();
			assertFalse(create.isAccessSuper());
			// containsAll, since Main may access further classes.
			assertTrue(cls(ad, "Main").getAccessedClasses().containsAll(List.of(circle, cls(ad, "Shape"))));
		}
	}

	@Test
	void queryModel() {
		ClassDef circle = cls(app, "Circle");
		ClassDef base = cls(app, "Base");
		ClassDef shape = cls(app, "Shape");
		assertSame(base, circle.getSuperclass());
		assertEquals(List.of(shape), base.getInterfaces());
		assertTrue(circle.getAllTypes().containsAll(List.of(circle, base, shape)));
		assertEquals(ClassType.INTERFACE, shape.getClassType());
		assertEquals("double", circle.getField("radius").getFieldType().getName());
		assertEquals("java.lang.String", circle.getMethod("name", "()").getReturnType().getName());
		MethodDef old = cls(app, "Main").getMethod("old", "()");
		// Exception types are given as ClassDefs and mapped to their names here. Old has no
		// parameters.
		assertEquals(List.of("java.io.IOException"), old.getExceptionTypes().map(ClassDef::getName));
		assertTrue(old.getParams().isEmpty());

		// The field accessed through Circle is declared in Base
		FieldDef count = circle.getField("count");
		assertFalse(count.isDeclared());
		assertTrue(base.getField("count").isDeclared());
		assertEquals(List.of(circle.getMethod("area", "()")), count.getClientMethods());
		AnalyzerReflection ar = new AnalyzerReflection();
		// Resolves the entry seen through Circle to its declaration in Base.
		assertSame(base.getField("count"), ar.getAccessedField(count, circle));
		// Circle's area is first declared in the interface Shape.
		assertSame(shape.getMethod("area", "()"), ar.getDeclaredMethod(circle.getMethod("area", "()")));

		// The filter keeps only demo classes, not JDK classes that are only referenced, such as
		// PrintStream.
		ApplicationQueries q = new ApplicationQueries().setApp(app).setClassFilter(cd -> cd.getName().startsWith("demo."));
		assertEquals(Set.of(circle, base, shape, cls(app, "Main"), cls(app, "Tag")), Set.copyOf(q.getClasses()));
		assertTrue(q.getMethods().contains(cls(app, "Main").getMethod("main", "(java.lang.String[])")));
		// Base declares no area, so only Circle and Shape match.
		assertEquals(Set.of(circle, shape), app.getMethods(md -> md.getName().equals("area")).stream().map(MethodDef::getDeclaringClass).collect(Collectors.toSet()));
	}

	@Test
	void hierarchyAndCallGraphs() {
		ClassDef circle = cls(app, "Circle");
		ClassDef shape = cls(app, "Shape");
		MethodDef main = cls(app, "Main").getMethod("main", "(java.lang.String[])");
		// Circle counts as a subtype of Shape through Base.
		assertEquals(Set.of(cls(app, "Base"), circle), Set.copyOf(JavaAnalyzerTools.getSubTypes(shape, false)));
		assertTrue(JavaAnalyzerTools.getSuperTypes(circle, false).contains(shape));

		// main calls Shape.area(), which Circle implements
		MethodDef area = circle.getMethod("area", "()");
		assertTrue(new JavaAnalyzerTools.MethodCalledByAnalysis().getCalledByTree(area).getChildValues().contains(main));
		// List.size() is known only from the call on the generic field, without modifiers
		MethodDef size = app.getClassDef("java.util.List").getMethod("size", "()");
		// Exactly one caller, main.
		assertEquals(List.of(main), new JavaAnalyzerTools.MethodCalledByAnalysis().getCalledByTree(size).getChildValues());
		assertTrue(JavaAnalyzerTools.getUsedMethods(shape.getMethod("area", "()")).contains(area));
		assertTrue(JavaAnalyzerTools.isMethodUsed(area));
		// Old is declared but no method calls it.
		assertFalse(JavaAnalyzerTools.isMethodUsed(cls(app, "Main").getMethod("old", "()")));
		assertEquals(Set.of(cls(app, "Main")), JavaAnalyzerTools.getMainClasses(app));

		// Loading the hierarchy adds the inherited members, but no constructors
		JavaAnalyzer ja = new JavaAnalyzer().addClassPath(classes.toString()).addSourcePath(sources.toString()).setLoadHierarchy(true);
		ApplicationDef ad = ja.analyze();
		assertEquals(ClassDef.LoadingState.HIERARCHY, cls(ad, "Circle").getLoadingState());
		assertEquals("java.lang.Object", cls(ad, "Circle").getMethodByTypedName("toString()").getDeclaringClass().getName());
		assertNull(cls(app, "Circle").getMethodByTypedName("toString()"));
		assertEquals(List.of("Circle(double)"), cls(ad, "Circle").getDeclaredConstructors().map(MethodDef::getTypedName));
		assertNull(cls(ad, "Circle").getMethodByTypedName("<clinit>()"));
		// A class's source declares only its own members, the inherited ones keep their declaration
		assertTrue(cls(ad, "Base").isSourceDefined());
		assertTrue(cls(ad, "Shape").getMethod("area", "()").isSourceDefined());
		// Hierarchy loading must report no problems.
		assertEquals(List.of(), ja.getProblems());
		// and are no redeclarations in the subclass when analyzing calls
		MethodDef main2 = cls(ad, "Main").getMethod("main", "(java.lang.String[])");
		assertEquals(List.of(main2), new JavaAnalyzerTools.MethodCalledByAnalysis().getCalledByTree(cls(ad, "Shape").getMethod("area", "()")).getChildValues());
		// Same question for a field: which methods read Base's names.
		assertEquals(List.of(main2), new JavaAnalyzerTools.MethodCalledByAnalysis().getCalledByTree(cls(ad, "Base").getField("names"), AccessMode.READ).getChildValues());
		// The field Circle uses is the one inherited, not an entry for the access through Circle
		assertSame(cls(ad, "Base").getField("count"), cls(ad, "Circle").getField("count"));
		assertEquals(List.of(cls(ad, "Circle").getMethod("area", "()")), new JavaCheckerTools().getClassMethodsWriting(cls(ad, "Base").getField("count")));

		// A constant reached through the superclass and an interface named again is the same field, no ambiguity
		Path dir = TestCompiler.compile(tmp.resolve("h5"), "h5.Consts", "package h5; public interface Consts { int MAX = 1; }",
				"h5.Base", "package h5; public class Base implements Consts { }", "h5.Sub", "package h5; public class Sub extends Base implements Consts { }");
		ja = new JavaAnalyzer().addClassPath(dir.toString()).setLoadHierarchy(true);
		ad = ja.analyze();
		assertSame(ad.getClassDef("h5.Consts").getField("MAX"), ad.getClassDef("h5.Sub").getField("MAX"));
		// No problem is reported for the two paths to MAX.
		assertEquals(List.of(), ja.getProblems());
	}

	@Test
	void checkRules() {
		JavaCheckerTools ct = new JavaCheckerTools();
		ClassDef main = cls(app, "Main");
		// Old is deprecated, main is not.
		assertTrue(ct.isAnnotatedDeprecated(main.getMethod("old", "()")));
		assertFalse(ct.isAnnotatedDeprecated(main.getMethod("main", "(java.lang.String[])")));
		assertEquals(List.of("unused"), ct.getAnnotatedSuppressWarnings(cls(app, "Base").getField("names")));
		// Circle can be created publicly and Base cannot.
		assertTrue(ct.isClassPublicCreatable(cls(app, "Circle")));
		assertFalse(ct.isClassPublicCreatable(cls(app, "Base")));
		assertEquals(List.of(main.getMethod("main", "(java.lang.String[])")), ct.getClassMethodsWriting(cls(app, "Circle").getField("count")));
		// The static initializer writing names is in the field's own class
		assertEquals(List.of(), ct.getClassMethodsWriting(cls(app, "Base").getField("names")));
		// A method known only from a call has no annotation info on its parameter
		MethodDef println = app.getClassDef("java.io.PrintStream").getMethod("println", "(double)");
		// With missing types not allowed, the parameter of println has no annotation info, so the
		// result is false.
		assertFalse(new JavaCheckerTools().setAllowMissingTypes(false).isCdiObservesMethod(println));
	}

	@Test
	void attachSources() throws Exception {
		ClassDef circle = cls(app, "Circle");
		// The source text of a method comes from the attached sources.
		assertTrue(circle.getMethod("area", "()").getSourceText().contains("count++"));
		assertEquals("radius", circle.getField("radius").getSourceDefinition().getNameAsString());
		assertEquals("demo/Circle.java", circle.getSourceDef().getQualifiedName());
		// Bytecode without source declaration
		assertNull(cls(app, "Main").getMethod("Main", "()").getSourceDefinition());

		// All sources loaded when analyzing: a source without class is a problem
		Path src = Files.createDirectories(tmp.resolve("src/demo"));
		// Gone has source but no compiled class.
		Files.writeString(src.resolve("Gone.java"), "package demo; class Gone {}");
		JavaAnalyzer ja = new JavaAnalyzer().addClassPath(classes.toString()).addSourcePath(sources.toString()).addSourcePath(src.getParent().toString())
				.setLoadSourceOnDemand(false);
		ApplicationDef ad = ja.analyze();
		// Problems are strings: the constant, ": ", then the name.
		assertTrue(ja.getProblems().contains(JavaAnalyzer.NoObjectFoundForSource + ": demo.Gone"));
		assertTrue(cls(ad, "Shape").getTypeDeclaration().asClassOrInterfaceDeclaration().isInterface());

		// A source without the field and the method of its class
		Path dir = TestCompiler.compile(tmp.resolve("stale"), "stale.Old", "package stale; public class Old { int f; void m() { } }");
		// TestCompiler wrote the source to "src" under the folder. This overwrites it with a class
		// that lacks f and m.
		Files.writeString(dir.resolve("src/stale/Old.java"), "package stale; public class Old { }");
		ja = new JavaAnalyzer().addClassPath(dir.toString()).addSourcePath(dir.resolve("src").toString()).setLoadSourceOnDemand(false);
		ja.analyze();
		// Each member without source gives one problem: the field first, then the method with its
		// typed name.
		assertEquals(List.of(JavaAnalyzer.NoSourceFoundForObject + ": stale.Old.f", JavaAnalyzer.NoSourceFoundForObject + ": stale.Old.m()"), ja.getProblems());
	}

	@Test
	void mergeAndPrint() {
		ApplicationDef ad1 = new JavaAnalyzer().addClassPath(classes.toString()).analyze();
		ApplicationDef ad2 = new JavaAnalyzer().addClassPath(jar.toString()).analyze();
		// Merges the folder model and the jar model into a new model.
		ApplicationDef ad = new ApplicationMerger().merge(List.of(ad1, ad2));
		ClassDef circle = cls(ad, "Circle");
		assertEquals(3, ad.getModuleDefs().size());
		// Merged classes point to the merged model, not to their old one.
		assertSame(ad, circle.getApplication());
		MethodDef main = cls(ad, "Main").getMethod("main", "(java.lang.String[])");
		// The call from main to the constructor still resolves after the merge.
		assertTrue(main.getAccessedMethods().contains(circle.getMethod("Circle", "(double)")));

		String str = new AnalyzerPrinter().printClass(circle);
		assertTrue(str.startsWith("Class: demo.Circle\n"), str);
		// Each member line starts with "-" and each access below it with "--". A field access
		// shows its mode in parentheses.
		assertTrue(str.contains("- MethodDef: Method demo.Circle.area()\n-- AccessField: demo.Circle.area() -> demo.Circle.count (READ)\n"), str);
	}

}
