/*
 * Compiles a few small classes once into a temporary folder, puts that folder on the search path
 * of JavassistTools and reads the classes as CtClass objects. The tests then run the shared
 * JavassistImpl.REFLECT queries on them: main method, toString, default constructor, getters,
 * setters and properties, interface lists, overriding, inherited fields, access scopes and
 * assignability. The four static CtClass fields are filled in the @BeforeAll method before any
 * test runs, and the tests only read them.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectClasses;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectProperties;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectProperties.PropertyInfo;

/**
 * Tests for the IReflect* queries on classes read by javassist ({@link JavassistImpl}).
 */
public class JavassistReflectTest {

	static final JavassistImpl REFLECT = JavassistImpl.REFLECT;
	/**
	 * Filled by compile before any test, then shared by all tests of the class.
	 */
	static CtClass named, person, employee, other;

	/**
	 * JUnit creates the temporary folder for this static method, so the compiled classes exist
	 * once for the whole class.
	 */
	@BeforeAll
	public static void compile(@TempDir Path dir) {
		// Person implements Named both directly and through Base, which gives the duplicate in the
		// interface lists. Name is private and age protected, for the field inheritance checks.
		// Other has two constructors, no public one, and no toString or main.
		TestCompiler.compile(dir,
				"a5.Named", "package a5; public interface Named { String getName(); }",
				"a5.Base", "package a5; public interface Base extends Named { }",
				"a5.Person", "package a5; public class Person implements Named, Base {"
						+ " private String name; protected int age; static int count;"
						+ " public Person() { } public String getName() { return name; } public void setName(String n) { name = n; }"
						+ " public int getAge() { return age; } public boolean isAdult() { return age >= 18; }"
						+ " public String toString() { return name; } public static void main(String[] args) { }"
						+ " class Inner { } }",
				"a5.sub.Employee", "package a5.sub; public class Employee extends a5.Person {"
						+ " int salary; public int getSalary() { return salary; } public void setSalary(int s) { salary = s; }"
						+ " public String getName() { return \"e\"; } }",
				"a5.sub.Other", "package a5.sub; public class Other { Other(int i) { } Other() { } }");
		// Must come before getClass, otherwise the classes could not be found in the folder.
		JavassistTools.appendPathList(dir.toString());
		named = JavassistTools.getClass("a5.Named");
		person = JavassistTools.getClass("a5.Person");
		employee = JavassistTools.getClass("a5.sub.Employee");
		other = JavassistTools.getClass("a5.sub.Other");
	}

	/** A5: class, method and property queries */
	@Test
	public void testQueries() {
		// setClass returns the same object, and each query without setClass works on the class set
		// last.
		IReflectClasses<CtClass, CtBehavior, CtField> rc = new IReflectClasses<>(REFLECT);
		assertEquals("main", REFLECT.getMethodName(rc.setClass(person).getMainMethod()));
		assertNull(rc.setClass(employee).getMainMethod());
		// This still asks about Employee, which declares no toString, so true rests on the one
		// Employee inherits from Person.
		assertTrue(rc.hasMethodToString());
		// Other extends only Object, and Object's toString does not count here.
		assertFalse(rc.setClass(other).hasMethodToString());
		// The compiler generated the constructor of Employee, Other has two constructors
		assertEquals("Employee", rc.setClass(employee).getPossibleDefaultConstructor().getName());
		assertNull(rc.setClass(other).getPossibleDefaultConstructor());

		// getAccessedMethod finds isAdult, which Employee inherits from Person. The getter
		// property drops the "is" prefix and lowercases the next letter: "isAdult" becomes
		// "adult".
		JavassistMethods jm = new JavassistMethods(REFLECT.getAccessedMethod(employee, "isAdult"));
		assertEquals("adult", jm.getGetterProperty());
		// The parameter type is given by its Java name, and arrays take the "[]" form as in the
		// next call.
		assertTrue(jm.setMethod(REFLECT.getAccessedMethod(employee, "setName", "java.lang.String")).isSetterMethod());
		assertTrue(jm.setMethod(REFLECT.getAccessedMethod(person, "main", "java.lang.String[]")).isMainMethod());

		List<PropertyInfo<CtClass, CtBehavior, CtField>> props = new IReflectProperties<>(REFLECT).getProperties(employee);
		// Employee's own property comes first, then Person's. Static count gives none, and "adult"
		// comes from isAdult alone.
		assertEquals(List.of("salary", "name", "age", "adult"), props.stream().map(PropertyInfo::getName).toList());
		PropertyInfo<CtClass, CtBehavior, CtField> name = props.get(1);
		assertEquals("name", name.getField().getName());
		// The getter is Employee's override of getName, while the setter is only declared in
		// Person, so one property joins methods of two classes.
		assertEquals("a5.sub.Employee", name.getGetterMethod().getDeclaringClass().getName());
		assertEquals("a5.Person", name.getSetterMethod().getDeclaringClass().getName());
		// The property "adult" has no field behind it.
		assertNull(props.get(3).getField());
	}

	/** Hierarchy, inheritance and overriding as computed by IReflectImpl */
	@Test
	public void testHierarchy() {
		// Named is reached twice but listed once here.
		assertEquals(List.of("a5.Named", "a5.Base"), REFLECT.getAllInterfaces(person).getClassNames());
		// Unlike the line above, each path is kept: Named directly, then Base, then Named again
		// through Base.
		assertEquals(List.of("a5.Named", "a5.Base", "a5.Named"), REFLECT.getDuplicateInterfaces(person).getClassNames());
		// For an interface, the list holds the interface itself.
		assertEquals(List.of("a5.Named"), REFLECT.getAllInterfaces(named).getClassNames());
		// All superclasses up to Object, without the class itself.
		assertEquals(List.of("a5.Person", "java.lang.Object"), REFLECT.getParentClasses(employee).getClassNames());
		// Only what Employee names directly. It implements no interface itself.
		assertEquals(List.of("a5.Person"), REFLECT.getSuperTypes(employee).getClassNames());
		// Negative because Employee depends on Person, so Person sorts first.
		assertTrue(REFLECT.compareByDependency(person, employee) < 0);

		CtBehavior getName = REFLECT.getAccessedMethod(employee, "getName");
		// From the most derived declaration down to Named. Base declares no getName, so it is not
		// in the list.
		assertEquals(List.of("a5.sub.Employee", "a5.Person", "a5.Named"),
				REFLECT.getAllOverriddenMethods(getName).map(m -> m.getDeclaringClass().getName()));
		// The declared method is the topmost declaration of getName, the one in Named.
		assertSame(named, REFLECT.getDeclaredMethod(getName).getDeclaringClass());
		assertSame(person, REFLECT.getAccessedMethod(employee, "getAge").getDeclaringClass());
		// The compiler-generated constructor is listed under the simple class name, first.
		assertEquals(List.of("Employee", "getSalary", "setSalary", "getName"), REFLECT.getDeclaredMethods(employee).map(REFLECT::getMethodName));

		// Private members are not inherited
		assertSame(person, REFLECT.getAccessedField(JavassistTools.getField(person, "age"), employee).getDeclaringClass());
		// Private name is not inherited, so there is no accessed field in Employee.
		assertNull(REFLECT.getAccessedField(JavassistTools.getField(person, "name"), employee));

		// Narrowest access that works between the two classes. A nested class and its outer class
		// give PRIVATE, the same package gives PACKAGE, a subclass in another package gives
		// PROTECTED, and unrelated classes in other packages give PUBLIC.
		assertEquals(Access.PRIVATE, REFLECT.getAccessScope(JavassistTools.getClass("a5.Person$Inner"), person));
		assertEquals(Access.PACKAGE, REFLECT.getAccessScope(other, employee));
		assertEquals(Access.PROTECTED, REFLECT.getAccessScope(employee, person));
		assertEquals(Access.PUBLIC, REFLECT.getAccessScope(other, person));
		assertTrue(Access.PROTECTED.canAccessFrom(Access.PROTECTED));
		// A package member is not reachable from a protected scope, such as a subclass in another
		// package.
		assertFalse(Access.PACKAGE.canAccessFrom(Access.PROTECTED));

		assertTrue(REFLECT.isInstance(named, employee));
		// Widening int to long is allowed. Char to short is not a widening conversion in Java,
		// even though both are 16 bits.
		assertTrue(REFLECT.isAssignable(CtClass.longType, CtClass.intType));
		assertFalse(REFLECT.isAssignable(CtClass.charType, CtClass.shortType));
	}

	/** The declaring class of a nested class is named even if it cannot be loaded */
	@Test
	public void testDeclaringClassNotFound(@TempDir Path dir) throws Exception {
		// Deleting Outer's class file leaves only the nested class readable, and its own class
		// file still names the declaring class.
		TestCompiler.compile(dir, "a11.Outer", "package a11; public class Outer { public static class In { } }");
		Files.delete(dir.resolve("a11/Outer.class"));
		JavassistTools.appendPathList(dir.toString());
		assertEquals("a11.Outer", REFLECT.getClassDeclaringClass(JavassistTools.getClass("a11.Outer$In")).getClassReference());
	}
}
