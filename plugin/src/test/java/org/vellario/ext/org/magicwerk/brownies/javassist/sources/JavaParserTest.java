package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationVal;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserImports.ImportSolver;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.Modifier.Keyword;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

/**
 * Tests for parsing, printing, analyzing and changing Java source with JavaParser.
 */
public class JavaParserTest {

	static final String SRC = "package p;\n\nimport java.util.List;\nimport java.util.Map;\n\n"
			+ "// A class\npublic class A {\n\n    /** Values */\n    int a, b = 1;   // two\n\n    public void m() {\n    }\n}\n";

	/** A10: parse, print and create source */
	@Test
	public void testParsePrintCreate() {
		JavaParserReader reader = new JavaParserReader().setLexicalPreserving(true);
		CompilationUnit cu = reader.parseSourceText(SRC);
		// The lexical preserving printer keeps the layout and comments, also after changes
		assertEquals(SRC, reader.print(cu));
		ClassOrInterfaceDeclaration a = cu.getClassByName("A").get();
		a.addMember(reader.parseMethodDeclaration("int twice(int i) { return 2 * i; }"));
		String src = reader.print(cu);
		assertTrue(src.startsWith(SRC.substring(0, SRC.lastIndexOf('}'))));
		assertTrue(src.endsWith("\n    int twice(int i) {\n        return 2 * i;\n    }\n}\n"));

		FieldDeclaration fd = a.getFields().get(0);
		assertEquals("int a, b = 1;", reader.getFirstSlocLine(fd));
		assertEquals(14, reader.getNumLoc(cu));
		assertEquals(11, reader.getNumSloc(cu));
		assertEquals("java.util.Map<String,Integer>", reader.createType("java.util.Map<String, Integer>").asString());
		assertEquals("@SuppressWarnings(\"all\")", reader.createAnnotationExpr("SuppressWarnings", reader.parseExpression("\"all\"")).toString());
		assertEquals(Keyword.PRIVATE, reader.createKeyword("private"));
		assertThrows(IllegalArgumentException.class, () -> reader.createKeyword("Private"));
		assertThrows(ParseProblemException.class, () -> reader.parseCompilationUnit("class {"));
	}

	/** A11: resolve names of types with the imports */
	@Test
	public void testResolveImports() {
		JavaParserReader reader = new JavaParserReader();
		CompilationUnit cu = reader.parseCompilationUnit("package p; import java.util.Map; import java.util.List; import java.util.List;"
				+ " import static java.lang.Math.max; import static java.util.Collections.*; class A { }");
		ImportSolver is = new ImportSolver(cu);
		assertEquals("java.util.Map$Entry", is.getQualifiedName(reader.createType("Map.Entry")));
		assertEquals("java.util.List", is.getQualifiedName(reader.createType("List")));
		assertEquals("java.util.List", is.getQualifiedName(reader.createType("List<String>")));
		assertEquals("java.lang.String", is.getQualifiedName(reader.createType("String")));
		assertEquals("int", is.getQualifiedName(reader.createType("int")));
		assertEquals("java.io.File", is.getQualifiedName(reader.createType("java.io.File")));
		assertEquals("p.Foo", is.getQualifiedName(reader.createType("Foo")));
		assertEquals("p.A", is.getQualifiedName(cu.getType(0)));
		assertEquals(Set.of("java.util.Map", "java.util.List", "java.lang.Math", "java.util.Collections"), JavaParserImports.getImportedClasses(cu));

		// With a type wildcard import, a simple name cannot be resolved
		ImportSolver is2 = new ImportSolver(reader.parseCompilationUnit("import java.io.*; class A { }"));
		assertNull(is2.getQualifiedName(reader.createType("Foo")));
		assertEquals("java.lang.Object", is2.getQualifiedName(reader.createType("Object")));
		assertEquals("java.lang.String[]", is2.getQualifiedName(reader.createType("String[]")));
		// Two imports with the same simple name conflict
		CompilationUnit cu3 = reader.parseCompilationUnit("import java.util.List; import java.awt.List; class A { }");
		assertThrows(DuplicateKeyException.class, () -> new ImportSolver(cu3));
	}

	/** A12: add and remove imports and modifiers */
	@Test
	public void testRefactor() {
		JavaParserReader reader = new JavaParserReader().setLexicalPreserving(true);
		CompilationUnit cu = reader.parseCompilationUnit(SRC);
		MethodDeclaration m = cu.findFirst(MethodDeclaration.class).get();
		JavaParserRefactor.addImport(m, "java.util.Set");
		JavaParserRefactor.removeImport(m, "java.util.List");
		JavaParserRefactor.removeImport(cu, id -> id.getNameAsString().equals("java.util.Map"));
		JavaParserRefactor.setMethodKeywords(m, GapList.create(Keyword.PROTECTED, Keyword.STATIC));
		JavaParserRefactor.setFieldKeywords(cu.findFirst(FieldDeclaration.class).get().getVariable(1), GapList.create(Keyword.FINAL));
		JavaParserRefactor.setTypeKeywords(cu.getType(0), GapList.create());

		String src = reader.print(cu);
		assertEquals(List.of("import java.util.Set;", "class A {", "    final int a, b = 1;   // two", "    protected static void m() {"),
				src.lines().filter(l -> l.startsWith("import") || l.startsWith("class") || l.contains(" a,") || l.contains(" m(")).toList());
	}

	/** Type names as in bytecode and annotations as read from source */
	@Test
	public void testSourceTools() {
		JavaParserReader reader = new JavaParserReader();
		CompilationUnit cu = reader.parseCompilationUnit("package p; class A { class B { Object o = new Object() { }; }"
				+ " @SuppressWarnings({\"unused\", \"x\"}) @javax.annotation.Generated(\"g\") void m(int i) { class L { } Runnable r = new Runnable() {"
				+ " public void run() { new Object() { }; } }; } }");
		Map<Node, String> types = JavaParserTools.getAllTypesMap(cu);
		assertEquals(6, types.size());
		assertEquals(Set.of("p.A", "p.A$B", "p.A$B$1", "p.A$1L", "p.A$1", "p.A$1$1"), Set.copyOf(types.values()));

		MethodDeclaration m = cu.findFirst(MethodDeclaration.class).get();
		assertEquals("p.A.m(int)", JavaParserTools.getQualifiedName(m));
		assertTrue(JavaParserTools.isElementAnnotated(m, "javax.annotation.Generated"));
		AnnotationVal sw = JavaParserTools.getAnnotations(m, JavaParserTools.ResolveMode.DONT_RESOLVE).getAnnotations().getByKey1("SuppressWarnings");
		assertEquals("[unused, x]", sw.getParameters().getFirst().getValue().toString());
	}
}
