/*
 * Tests reading annotations from bytecode with JavassistAnnotations. The first test compiles
 * sources into a temporary directory and adds it to the Javassist class path. It then reads class,
 * parameter and default annotation values from the resulting CtClass objects. The second test
 * reads annotation instances by type from classes nested in this test. Annotation parameters are
 * looked up by name through getValue, so expectations compare plain values.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.objects.IArray;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.AnnotationTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationParameter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationVal;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationSetCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationValCt;

/**
 * Tests for reading annotations from bytecode with {@link JavassistAnnotations}.
 */
public class JavassistAnnotationsTest {

	/** A3: read annotations of classes, methods and parameters from bytecode */
	@Test
	public void testReadAnnotations(@TempDir Path dir) {
		// Arguments alternate class name and source. Tag declares no @Retention and so has class
		// retention, which still stores it in the class file, where Javassist reads it.
		TestCompiler.compile(dir,
				"a3.Tag", "package a3; import java.lang.annotation.*; @Repeatable(Tags.class) public @interface Tag { String value(); }",
				"a3.Tags", "package a3; public @interface Tags { Tag[] value(); }",
				"a3.Info", "package a3; import java.lang.annotation.*; @Retention(RetentionPolicy.RUNTIME) public @interface Info {"
						+ " String[] names() default {}; int level() default 1; Class<?> type() default Object.class;"
						+ " ElementType kind() default ElementType.TYPE; Tag tag() default @Tag(\"none\"); }",
				"a3.Bean", "package a3; @Info(names = {\"a\", \"b\"}, level = 3, type = String.class, tag = @Tag(\"inner\")) @Tag(\"x\") @Tag(\"y\")"
						+ " public class Bean { public void set(int i, @Tag(\"p\") String s) { } }",
				"a3.Kind", "package a3; public enum Kind { A(\"a\"); Kind(@Tag(\"k\") String s) { } }");
		// The directory must be on the Javassist path before getClass can find the a3 classes.
		JavassistTools.appendPathList(dir.toString());
		CtClass cc = JavassistTools.getClass("a3.Bean");

		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cc);
		// The repeated @Tag annotations are stored in their container @Tags, but are returned one by one
		assertEquals(List.of("a3.Info", "a3.Tag", "a3.Tag"), ans.getAnnotations().map(a -> a.getType().getClassName()));
		// getAllByKey1 returns every annotation of that type, in declaration order x, y.
		assertEquals(List.of("x", "y"), ans.getAnnotations().getAllByKey1("a3.Tag").map(a -> getValue(a, "value")));
		assertTrue(AnnotationTools.isAnnotatedWith(ans, "a3.Info"));

		AnnotationVal info = ans.getAnnotations().getByKey1("a3.Info");
		// An array member comes back as an IArray, which is copied into a List for comparison.
		assertEquals(List.of("a", "b"), List.copyOf(toList((IArray<?>) getValue(info, "names"))));
		assertEquals(3, getValue(info, "level"));
		// A class member comes back as the class name, not a Class object.
		assertEquals("java.lang.String", getValue(info, "type"));
		// A nested annotation member is itself an AnnotationVal whose parameters are read the same
		// way.
		assertEquals("inner", getValue((AnnotationVal) getValue(info, "tag"), "value"));

		// Parameter annotations have one set per parameter
		CtBehavior set = JavassistTools.getMethods(cc).get(0);
		IList<AnnotationSetCt> pas = JavassistAnnotations.getDeclaredParameterAnnotationSet(set);
		// One set per parameter: int i has none, String s has @Tag("p").
		assertEquals(List.of(0, 1), pas.map(s -> s.getAnnotations().size()));
		// An enum constructor's annotations skip its implicit name and ordinal
		CtBehavior kind = JavassistTools.getClass("a3.Kind").getDeclaredConstructors()[0];
		// Three sets come back, and only the last, for s, holds @Tag.
		assertEquals(List.of(0, 0, 1), JavassistAnnotations.getDeclaredParameterAnnotationSet(kind).map(s -> s.getAnnotations().size()));

		// Defaults are read from the annotation class
		AnnotationValCt defaults = JavassistAnnotations.getDefaultAnnotationValue(JavassistTools.getClass("a3.Info"));
		assertEquals(1, getValue(defaults, "level"));
		// Parameter types are given as class names: an enum member by its enum type, an array
		// member with a "[]" suffix, while the enum default value is the constant's name.
		assertEquals("java.lang.annotation.ElementType", defaults.getParameters().getByKey1("kind").getType().getClassName());
		assertEquals("TYPE", getValue(defaults, "kind"));
		assertEquals("java.lang.String[]", defaults.getParameters().getByKey1("names").getType().getClassName());
		// Reading them leaves the annotation class unmodified
		assertFalse(JavassistTools.getClass("a3.Info").isModified());
		// A member without default gives no value
		assertTrue(JavassistAnnotations.getDefaultAnnotationValue(JavassistTools.getClass("a3.Tag")).getParameters().isEmpty());
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Repeatable(Notes.class)
	@interface Note {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface Notes {
		Note[] value();
	}

	/**
	 * A single repeatable annotation is stored directly rather than inside Notes.
	 */
	@Note("once")
	static class Once {
	}

	static class None {
	}

	/** A repeatable annotation present once is not in its container, and may be absent */
	@Test
	public void testAnnotationsByType() {
		// The results are annotation instances, cast to Note to read their value.
		Object[] notes = JavassistAnnotations.getAnnotationsByType(JavassistTools.getClass(Once.class), Note.class);
		assertEquals(List.of("once"), List.of(notes).stream().map(n -> ((Note) n).value()).toList());
		// A class without the annotation gives an empty array.
		assertEquals(0, JavassistAnnotations.getAnnotationsByType(JavassistTools.getClass(None.class), Note.class).length);
	}

	static Object getValue(AnnotationVal an, String name) {
		AnnotationParameter ap = an.getParameters().getByKey1(name);
		return ap.getValue();
	}

	static List<Object> toList(IArray<?> array) {
		// The IArray is copied element by element with forEach so it can be compared with a List.
		List<Object> list = new java.util.ArrayList<>();
		array.forEach(list::add);
		return list;
	}
}
