/*
 * Adapts Javassist's CtClass, CtBehavior and CtField to the generic IReflectImpl interface, so
 * shared reflection code can query kinds, members, modifiers and signatures of compiled classes.
 * Most type lookups first try to resolve the referenced CtClass. When Javassist throws
 * NotFoundException, they fall back to class names read from the bytecode, wrapped in a
 * ReferencedCtClass that holds only a name. Methods taking a resolve flag choose between the two
 * paths, and the getRef variants build references from names alone. The shared REFLECT instance is
 * what ReferencedCtClass uses to compute class names.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.javassist.NotFoundException;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectImpl;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectModifier;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 *
 * Implement reflection for Javassist.
 *
 */
public class JavassistImpl extends IReflectImpl<CtClass, CtBehavior, CtField> {

	/**
	 * Shared instance; the ReferencedCtClass constructor calls it to derive the name of a resolved
	 * class.
	 */
	public static final JavassistImpl REFLECT = new JavassistImpl();

	public static class ReferencedCtClass extends IReferencedClass<CtClass> {

		public ReferencedCtClass(CtClass clazz) {
			// A null class gives a reference with neither a class nor a name, as happens for an
			// interface's superclass.
			super(clazz, clazz != null ? REFLECT.getClassName(clazz) : null);
		}

		public ReferencedCtClass(String ref) {
			// Name-only reference, used when the class was not or could not be resolved.
			super(null, ref);
		}

	}

	public static class ReferencedCtClasses extends IReferencedClasses<CtClass> {

		public ReferencedCtClasses() {
		}

		public ReferencedCtClasses(CtClass... classes) {
			for (CtClass clazz : classes) {
				getClasses().add(new ReferencedCtClass(clazz));
			}
		}

		/**
		 * The names are wrapped as they are; none is resolved.
		 */
		public ReferencedCtClasses(IList<String> classes) {
			for (String clazz : classes) {
				getClasses().add(new ReferencedCtClass(clazz));
			}
		}

		@Override
		public Class<?> getType() {
			return CtClass.class;
		}

	}

	@Override
	public ReferencedCtClass createReferencedClass(CtClass clazz) {
		return new ReferencedCtClass(clazz);
	}

	@Override
	public IReferencedClasses<CtClass> createReferencedClasses() {
		return new ReferencedCtClasses();
	}

	@Override
	public ReferencedCtClass getSuperclass(CtClass clazz) {
		// If the superclass cannot be resolved, the name is taken from the bytecode instead of
		// letting the exception escape.
		try {
			CtClass c = doGetSuperclass(clazz);
			return new ReferencedCtClass(c);
		} catch (NotFoundException e) {
			return getRefSuperclass(clazz);
		}
	}

	/**
	 * Interfaces report no superclass here, so null is returned rather than an implicit superclass.
	 */
	public CtClass doGetSuperclass(CtClass clazz) throws NotFoundException {
		// Without this check Javassist would report a superclass for an interface.
		return clazz.isInterface() ? null : clazz.getSuperclass();
	}

	/**
	 * With resolve false, the name is read from the bytecode and the class is not loaded.
	 */
	public ReferencedCtClass getSuperclass(CtClass clazz, boolean resolve) {
		return resolve ? getSuperclass(clazz) : getRefSuperclass(clazz);
	}

	public ReferencedCtClass getRefSuperclass(CtClass clazz) {
		return new ReferencedCtClass(JavassistTools.doGetRefSuperclass(clazz));
	}

	@Override
	public ReferencedCtClasses getInterfaces(CtClass clazz) {
		// One unresolvable interface makes the whole resolved call fail. The names are then read
		// from the bytecode and resolved one by one, so the interfaces that can be found still
		// carry their CtClass.
		try {
			return new ReferencedCtClasses(clazz.getInterfaces());
		} catch (NotFoundException e) {
			IList<String> classNames = JavassistTools.doGetRefInterfaces(clazz);
			return createReferencedClasses(classNames, true);
		}
	}

	/**
	 * With resolve false, the names are read from the bytecode and the classes are not loaded.
	 */
	public ReferencedCtClasses getInterfaces(CtClass clazz, boolean resolve) {
		return resolve ? getInterfaces(clazz) : getRefInterfaces(clazz);
	}

	public ReferencedCtClasses getRefInterfaces(CtClass clazz) {
		IList<String> classNames = JavassistTools.doGetRefInterfaces(clazz);
		return createReferencedClasses(classNames, false);
	}

	/**
	 * Keeps the order of classNames. With resolve true, a name for which JavassistTools.getClass
	 * returns null still gets a name-only entry, so the result always has one entry per name. For
	 * example, ["java.io.Serializable", "x.Missing"] gives a resolved first entry if that class is
	 * found and a name-only second entry.
	 */
	public ReferencedCtClasses createReferencedClasses(IList<String> classNames, boolean resolve) {
		ReferencedCtClasses rcs = new ReferencedCtClasses();
		for (String c : classNames) {
			ReferencedCtClass rc = null;
			if (resolve) {
				CtClass cc = JavassistTools.getClass(c);
				if (cc != null) {
					rc = new ReferencedCtClass(cc);
				}
			}
			if (rc == null) {
				rc = new ReferencedCtClass(c);
			}
			rcs.getClasses().add(rc);
		}
		return rcs;
	}

	@Override
	public boolean isClassAssignableFrom(CtClass clazz1, CtClass clazz2) {
		try {
			// Same direction as Class.isAssignableFrom: true when clazz2 can be assigned to
			// clazz1. An unresolvable hierarchy yields false instead of an exception.
			return clazz2.subtypeOf(clazz1);
		} catch (NotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean isMethodConstructor(CtBehavior m) {
		return m instanceof CtConstructor;
	}

	/**
	 * package-info is recognized only when the class is synthetic, and module-info only when the
	 * module flag is set. A class of either name without the flag falls through to the generic
	 * checks below.
	 */
	@Override
	public ClassType getClassType(CtClass clazz) {
		// Check package info and module info
		if (ReflectModifier.isSynthetic(clazz.getModifiers())) {
			String name = clazz.getSimpleName();
			if ("package-info".equals(name)) {
				return ClassType.PACKAGE_INFO;
			}
		} else if (ReflectModifier.isModule(clazz.getModifiers())) {
			String name = clazz.getSimpleName();
			if ("module-info".equals(name)) {
				return ClassType.MODULE_INFO;
			}
		}

		if (clazz.isPrimitive()) {
			return ClassType.PRIMITVE;
		}
		// Annotations also carry the interface flag, so this test must come before isInterface or
		// they would be reported as INTERFACE.
		if (clazz.isAnnotation()) {
			return ClassType.ANNOTATION;
		}
		if (clazz.isInterface()) {
			return ClassType.INTERFACE;
		}
		if (clazz.isEnum()) {
			return ClassType.ENUM;
		}
		if (clazz.isArray()) {
			return ClassType.ARRAY;
		}

		return ClassType.CLASS;
	}

	@Override
	public NestedClassType getNestedClassType(CtClass clazz) {
		// The name decides nested versus top-level; only a nested class gets the extra static
		// check below.
		NestedClassType type = ClassTools.getNestedClassType(clazz.getName());
		if (type == NestedClassType.NESTED_CLASS) {
			// A nested class that is not static is an inner class, which carries a reference to
			// its enclosing instance.
			if (!isClassStatic(clazz)) type = NestedClassType.INNER_CLASS;
		}
		return type;
	}

	@Override
	public CtClass getArrayComponentType(CtClass clazz) {
		try {
			return clazz.getComponentType();
		} catch (NotFoundException e) {
			// Unresolvable component types are reported as an IllegalArgumentException without a
			// message.
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected CtMethod[] doGetDeclaredMethods(CtClass clazz) {
		return clazz.getDeclaredMethods();
	}

	@Override
	protected CtConstructor[] doGetDeclaredConstructors(CtClass clazz) {
		return clazz.getDeclaredConstructors();
	}

	@Override
	protected CtField[] doGetDeclaredFields(CtClass clazz) {
		return clazz.getDeclaredFields();
	}

	@Override
	public CtBehavior getDeclaredMethod(CtClass clazz, String name, CtClass... parameterTypes) {
		try {
			// Returns null when no method matches the name and parameter types.
			return clazz.getDeclaredMethod(name, parameterTypes);
		} catch (NotFoundException e) {
			return null;
		}
	}

	@Override
	public CtField getDeclaredField(CtClass clazz, String name) {
		try {
			// Returns null when no field has this name.
			return clazz.getDeclaredField(name);
		} catch (NotFoundException e) {
			return null;
		}
	}

	@Override
	public CtClass getMethodDeclaringClass(CtBehavior m) {
		return m.getDeclaringClass();
	}

	@Override
	public int getMethodModifiers(CtBehavior m) {
		return m.getModifiers();
	}

	@Override
	public CtClass getFieldDeclaringClass(CtField f) {
		return f.getDeclaringClass();
	}

	@Override
	public int getFieldModifiers(CtField f) {
		return f.getModifiers();
	}

	@Override
	public String getMethodName(CtBehavior m) {
		return m.getName();
	}

	@Override
	public String getFieldName(CtField f) {
		return f.getName();
	}

	@Override
	public ReferencedCtClass getFieldType(CtField f) {
		// When the type cannot be resolved, the class name is taken from the field's bytecode
		// signature instead.
		try {
			CtClass c = f.getType();
			return new ReferencedCtClass(c);
		} catch (NotFoundException e) {
			ReflectSignature.GenericType gt = ReflectSignature.getGenericTypeFromBytecodeSignature(f.getSignature());
			return new ReferencedCtClass(gt.getClassInfo());
		}
	}

	@Override
	public ReferencedCtClass getClassDeclaringClass(CtClass cc) {
		try {
			CtClass c = cc.getDeclaringClass();
			// A top-level class has no declaring class and gets null.
			return c != null ? new ReferencedCtClass(c) : null;
		} catch (NotFoundException e) {
			return getRefClassDeclaringClass(cc);
		}
	}

	public ReferencedCtClass getRefClassDeclaringClass(CtClass cc) {
		// The declaring class's name is the nested class's name up to its last dollar
		String name = ClassTools.getParentNameByDollar(doGetClassName(cc));
		// For example, a.Outer$Inner yields a reference named a.Outer without loading it.
		return new ReferencedCtClass(name);
	}

	@Override
	public ReferencedCtClasses getMethodParameterTypes(CtBehavior m) {
		try {
			// If any parameter type is unresolvable, all parameters fall back to names from the
			// signature.
			return new ReferencedCtClasses(m.getParameterTypes());
		} catch (NotFoundException e) {
			return getRefMethodParameterTypes(m);
		}
	}

	/**
	 * With resolve false, the names are read from the bytecode signature and the classes are not loaded.
	 */
	public ReferencedCtClasses getMethodParameterTypes(CtBehavior m, boolean resolve) {
		return resolve ? getMethodParameterTypes(m) : getRefMethodParameterTypes(m);
	}

	public ReferencedCtClasses getRefMethodParameterTypes(CtBehavior m) {
		// Each parameter type gets its name from the bytecode signature; no parameter is resolved
		// in this path.
		ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(m.getSignature());
		ReferencedCtClasses rccs = new ReferencedCtClasses();
		for (ReflectSignature.GenericType gt : gmt.getParameterTypes()) {
			ReferencedCtClass rcc = new ReferencedCtClass(gt.getClassInfo());
			rccs.getClasses().add(rcc);
		}
		return rccs;
	}

	@Override
	public ReferencedCtClass getMethodReturnType(CtBehavior m) {
		try {
			CtClass c;

			// Only CtMethod has a return type; any other behavior, such as a constructor, is given
			// void.
			if (m instanceof CtMethod) {
				c = ((CtMethod) m).getReturnType();
			} else {
				c = CtClass.voidType;
			}
			return new ReferencedCtClass(c);
		} catch (NotFoundException e) {
			return getRefMethodReturnType(m);
		}
	}

	/**
	 * With resolve false, the name is read from the bytecode signature and the class is not loaded.
	 */
	public ReferencedCtClass getMethodReturnType(CtBehavior m, boolean resolve) {
		return resolve ? getMethodReturnType(m) : getRefMethodReturnType(m);
	}

	public ReferencedCtClass getRefMethodReturnType(CtBehavior m) {
		// The return type name comes from the signature alone, so a missing class does not matter
		// here.
		ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(m.getSignature());
		ReflectSignature.GenericType gt = gmt.getReturnType();
		return new ReferencedCtClass(gt.getClassInfo());
	}

	/**
	 * Return signature of method in bytecode format, e.g. "(I)V".
	 */
	public String getMethodBytecodeSignature(CtBehavior m) {
		return m.getSignature();
	}

	/**
	 * Return signature of class in bytecode format without type information: superclass followed by the
	 * interfaces, e.g. "Ljava/lang/Object;Ljava/io/Serializable;". An interface has java.lang.Object as
	 * superclass like in its generic signature. The names are read from the bytecode.
	 */
	public String getClassBytecodeSignature(CtClass clazz) {
		StringBuilder buf = new StringBuilder();
		// When no superclass name is found, the result holds only the interface signatures.
		String sc = clazz.isInterface() ? "java.lang.Object" : JavassistTools.doGetRefSuperclass(clazz);
		if (sc != null) {
			buf.append(ReflectSignature.getBytecodeSignatureFromJavaSignature(sc));
		}
		for (String i : JavassistTools.doGetRefInterfaces(clazz)) {
			buf.append(ReflectSignature.getBytecodeSignatureFromJavaSignature(i));
		}
		return buf.toString();
	}

	@Override
	public String doGetClassName(CtClass c) {
		return c.getName();
	}

	@Override
	public String getMethodJavaSignature(CtBehavior behavior, boolean simple) {
		String bsig = behavior.getSignature();
		// The simple form lists only the parameter types, each cut to its local name by dot or
		// dollar, and leaves out the return type. The full form converts the whole bytecode
		// signature.
		if (simple) {
			ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(bsig);
			return ReflectSignature.getJavaMethodSignature(Iterate.of(gmt.getParameterTypes()), bs -> ClassTools.getLocalNameByDotOrDollar(ReflectSignature.getJavaSignature(bs)));
		} else {
			return ReflectSignature.getJavaSignatureFromBytecodeSignature(bsig);
		}
	}

	@Override
	public String getFieldJavaSignature(CtField field, boolean simple) {
		String bsig = field.getSignature();
		// The simple form is the local name of the field's type; the full form converts the whole
		// signature.
		if (simple) {
			ReflectSignature.GenericType gt = ReflectSignature.getGenericTypeFromBytecodeSignature(bsig);
			return ClassTools.getLocalNameByDotOrDollar(gt.getClassInfo());
		} else {
			return ReflectSignature.getJavaSignatureFromBytecodeSignature(bsig);
		}
	}

	@Override
	public int getClassModifiers(CtClass c) {
		return c.getModifiers();
	}
}
