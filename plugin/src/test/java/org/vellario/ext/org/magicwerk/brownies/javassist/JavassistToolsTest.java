/*
 * Tests JavassistTools on bytecode. The first two tests each compile their own sources into a
 * JUnit temporary folder and append it to the search path. One reads a class without loading it.
 * The other adds a field and a method, loads the class and runs them. The last test converts
 * bytecode and Java signature strings with ReflectSignature and needs no compiled class.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericMethodType;

/**
 * Tests for inspecting and changing bytecode with {@link JavassistTools}.
 */
public class JavassistToolsTest {

	/**
	 * Puts A2Counter in the package of JavassistToolsTest, which is the reference class passed to
	 * loadClass.
	 */
	static final String PKG = JavassistToolsTest.class.getPackageName();

	/** A1: inspect compiled classes without loading them */
	@Test
	public void testInspectClass(@TempDir Path dir) {
		// Shape implements a generic interface, and Circle has parameters of double, int, String
		// and long types. Circle also has a static nested class and an inner class for the nested
		// type checks.
		TestCompiler.compile(dir,
				"a1.Shape", "package a1; public abstract class Shape implements java.io.Serializable, Comparable<Shape> {"
						+ " public int compareTo(Shape s) { return 0; } }",
				"a1.Circle", "package a1; public final class Circle extends Shape {"
						+ " double r; public Circle(double radius, int scale) { r = radius * scale; }"
						+ " public double area() { return r * r; } static void log(String msg, long count) { }"
						+ " static class Unit { } class Part { } }");
		JavassistTools.appendPathList(dir.toString());
		CtClass cc = JavassistTools.getClass("a1.Circle");

		assertEquals(ClassType.CLASS, JavassistTools.getClassType(cc));
		assertEquals(Access.PUBLIC, JavassistTools.getAccess(cc));
		assertTrue(JavassistTools.isFinal(cc));
		assertEquals("Circle.java", JavassistTools.getSourceFileName(cc));
		assertEquals("a1.Shape", JavassistTools.getNameSuperclass(cc).getClassName());
		// Raw names: the class itself, its superclasses up to Object, then the interfaces.
		assertEquals(List.of("a1.Circle", "a1.Shape", "java.lang.Object", "java.io.Serializable", "java.lang.Comparable"),
				JavassistTools.getRefAllTypes(cc).getClassNames());
		// The generic form keeps the type argument, Comparable<a1.Shape>.
		assertEquals(List.of("java.lang.Object", "java.io.Serializable", "java.lang.Comparable<a1.Shape>"),
				JavassistTools.getGenericClassType(JavassistTools.getClass("a1.Shape")).getInheritTypes().map(Object::toString));
		assertEquals(NestedClassType.NESTED_CLASS, JavassistTools.getNestedClassType(JavassistTools.getClass("a1.Circle$Unit")));
		assertEquals(NestedClassType.INNER_CLASS, JavassistTools.getNestedClassType(JavassistTools.getClass("a1.Circle$Part")));

		// Parameter names come from the local variable table, "this" and the long's second slot are skipped
		CtBehavior ctor = JavassistTools.getConstructors(cc).get(0);
		// Works only because TestCompiler passes -g, which writes the local variable table.
		assertEquals(List.of("radius", "scale"), JavassistTools.getParameterNames(ctor));
		// One dotted string gives class and method. The call for area gives them apart.
		CtMethod log = JavassistTools.getMethod("a1.Circle.log");
		assertEquals(List.of("msg", "count"), JavassistTools.getParameterNames(log));
		// In the descriptor, String becomes "Ljava/lang/String;", long becomes J and void becomes
		// V.
		assertEquals("(Ljava/lang/String;J)V", log.getSignature());
		assertEquals("double", JavassistTools.getReturnTypeName(JavassistTools.getMethod("a1.Circle", "area")));
		// An unknown method gives null, not an exception.
		assertNull(JavassistTools.getMethod("a1.Circle.missing"));

		// The class has only been read, not loaded
		assertFalse(JavassistTools.isClassLoaded(cc));
		// Not loaded, so there is no Class object to return.
		assertNull(JavassistTools.getLoadedClass("a1.Circle"));
	}

	/** A2: add a method and a field, then load the class */
	@Test
	public void testChangeAndLoadClass(@TempDir Path dir) throws Exception {
		// Count starts at 1, and next() adds step to it.
		TestCompiler.compile(dir, PKG + ".A2Counter", "package " + PKG + "; public class A2Counter { public int count = 1; }");
		JavassistTools.appendPathList(dir.toString());
		CtClass cc = JavassistTools.getClass(PKG + ".A2Counter");
		// Reading the class leaves it unmodified, so that loadClasses(false) does not load it before the edited ones
		assertNull(JavassistTools.getModuleName(cc));
		assertFalse(cc.isModified());
		// The method body below refers to step and is compiled against the class as it stands, so
		// the field is added first.
		JavassistTools.addField(cc, "public int step = 5;");
		JavassistTools.addMethod(cc, "public int next() { count += step; return count; }");

		Class<?> c = JavassistTools.loadClass(cc, JavassistToolsTest.class);
		Object counter = c.getDeclaredConstructor().newInstance();
		// Count 1 plus step 5 gives 6.
		assertEquals(6, c.getMethod("next").invoke(counter));
		assertEquals(5, c.getField("step").get(counter));
		assertTrue(JavassistTools.isClassLoaded(cc));
		// After loading, the CtMethod maps to the reflection Method of the loaded class.
		assertEquals(c.getMethod("next"), JavassistTools.getMethod(JavassistTools.getMethod(cc, "next")));
	}

	@Test
	public void testSignatures() {
		// The return type V is dropped, and nested class names keep "$".
		assertEquals("(int,java.lang.String[],java.util.Map$Entry)",
				ReflectSignature.getJavaSignatureFromBytecodeSignature("(I[Ljava/lang/String;Ljava/util/Map$Entry;)V"));
		assertEquals("[[I", ReflectSignature.getBytecodeSignatureFromJavaSignature("int[][]"));
		// Class info uses dots inside the descriptor form, and it becomes a Java array name.
		assertEquals("java.lang.Object[]", ReflectSignature.getClassNameFromClassInfo("[Ljava.lang.Object;"));
		assertEquals(List.of("void", "long", "int[]"), ReflectSignature.getClassNamesFromMethodBytecodeSignature("(J[I)V"));

		// T is bounded by Number. The parameter is Map<T,?>.Entry<? super T,int[]>, T is returned,
		// and "^" marks the thrown IOException.
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(
				"<T:Ljava/lang/Number;>(Ljava/util/Map<TT;*>.Entry<-TT;[I>;)TT;^Ljava/io/IOException;");
		assertEquals("java.util.Map<T,?>.Entry<? super T,int[]>", gmt.getParameterTypes().get(0).toString());
		// getClassName erases the type arguments and joins the owner and the member type with "$".
		assertEquals("java.util.Map$Entry", gmt.getParameterTypes().get(0).getClassName());
		// Parameter classes come first, then thrown ones. Neither T nor its bound Number is in the
		// list.
		assertEquals(List.of("java.util.Map$Entry", "int[]", "java.io.IOException"), List.copyOf(gmt.getRefClasses()));
		// "Q" starts no valid signature.
		assertThrows(IllegalArgumentException.class, () -> ReflectSignature.getGenericTypeFromBytecodeSignature("Q"));
	}
}
