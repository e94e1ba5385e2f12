/*
 * Answers the generic reflection queries of IReflectImpl for the analyzer's ClassDef, MethodDef
 * and FieldDef model. One shared INSTANCE backs the AnalyzerClasses, AnalyzerFields and
 * AnalyzerMethods wrappers. Most answers read the analyzer objects directly. Subtype tests,
 * constructor detection and declaring-class lookup go through the underlying Javassist CtClass or
 * CtBehavior, and array and nesting kinds are derived from the class name. Class references come
 * back as ReferencedClassDef, which holds either a ClassDef with its name or only a name when the
 * class is not found in the analyzed application.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import java.util.Objects;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.NotFoundException;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2List;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectImpl;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistImpl;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ParameterDef;

/**
 * Implementation of IReflectImpl using magicwerk javassist analyzer implementation.
 *  
 */
public class AnalyzerReflection extends IReflectImpl<ClassDef, MethodDef, FieldDef> {
	/**
	 * Package-private shared instance that each Analyzer* wrapper passes to its superclass
	 * constructor.
	 */
	static final AnalyzerReflection INSTANCE = new AnalyzerReflection();

	// --------------------------------------------------------------------------
	// Inner classes
	// --------------------------------------------------------------------------

	public static class ReferencedClassDef extends IReferencedClass<ClassDef> {
		/**
		 * A null class yields a reference with both class and name null, not a null reference.
		 */
		public ReferencedClassDef(ClassDef clazz) {
			super(clazz, clazz != null ? clazz.getName() : null);
		}

		/**
		 * Reference known by name only: the class stays null, as for classes missing from the
		 * analyzed application.
		 */
		public ReferencedClassDef(String ref) {
			super(null, ref);
		}

		public ReferencedClassDefs toClasses() {
			// The reference itself is added, so one known by name only keeps its name
			ReferencedClassDefs rcds = new ReferencedClassDefs();
			rcds.getClasses().add(this);
			return rcds;
		}
	}

	public static class ReferencedClassDefs extends IReferencedClasses<ClassDef> {

		public ReferencedClassDefs() {
			super();
		}

		/**
		 * Wraps each class in list order; a null entry becomes a reference with a null name rather
		 * than being skipped.
		 */
		public ReferencedClassDefs(IList<ClassDef> classes) {
			for (ClassDef clazz : classes)
				getClasses().add(new ReferencedClassDef(clazz));
		}

		/**
		 * Reports ClassDef as the element type of the referenced classes.
		 */
		@Override
		public Class<?> getType() {
			return ClassDef.class;
		}
	}

	// --------------------------------------------------------------------------
	// Methods (getters)
	// --------------------------------------------------------------------------

	@Override
	public ReferencedClassDef createReferencedClass(ClassDef clazz) {
		return new ReferencedClassDef(clazz);
	}

	@Override
	public ReferencedClassDefs createReferencedClasses() {
		return new ReferencedClassDefs();
	}

	@Override
	public ReferencedClassDef getSuperclass(ClassDef clazz) {
		// Unlike getMethodReturnType, a null superclass is still wrapped, so callers get a
		// reference whose class and name are null instead of null itself.
		ClassDef cd = clazz.getSuperclass();
		return new ReferencedClassDef(cd);
	}

	@Override
	public ReferencedClassDefs getInterfaces(ClassDef clazz) {
		return new ReferencedClassDefs(clazz.getInterfaces());
	}

	@Override
	public boolean isArrayType(ClassDef c) {
		// Arrays are recognized purely by the name ending in "]", as in "int[]"; no ClassDef flag
		// is consulted.
		return c.getName().endsWith("]");
	}

	@Override
	public ClassDef getArrayComponentType(ClassDef c) {
		// n is the name of the component type (null if c is no array)
		String n = ReflectSignature.getJavaSignatureArrayComponentType(c.getName());
		if (n == null)
			return null;
		// The component type is resolved through the application loader within c's declaring
		// module, so both types share a module.
		return c.getApplicationLoader().getOrCreateClassFromModule(c.getDeclaringModule(), n);
	}

	@Override
	public IReferencedClass<ClassDef> getClassDeclaringClass(ClassDef c) {
		CtClass cc = c.getCtClass();
		// Javassist supplies only the declaring class's name; it is then looked up among the
		// analyzer's classes.
		JavassistImpl.ReferencedCtClass ref = JavassistImpl.REFLECT.getClassDeclaringClass(cc);
		String name = ref.getClassReference();
		ClassDef dc = c.getApplication().getClassDef(name);
		if (dc != null) {
			return new ReferencedClassDef(dc);
		} else {
			// The declaring class is not in the analyzed application, so only its name can be
			// returned.
			return new ReferencedClassDef(name);
		}
	}

	@Override
	public ClassDef getMethodDeclaringClass(MethodDef m) {
		return m.getDeclaringClass();
	}

	@Override
	public ClassDef getFieldDeclaringClass(FieldDef f) {
		return f.getDeclaringClass();
	}

	@Override
	public IReferencedClasses<ClassDef> getMethodParameterTypes(MethodDef m) {
		IList<ClassDef> cds;
		IList<ParameterDef> pds = m.getParams();
		// Missing parameter data is treated as an empty parameter list, giving an empty reference
		// collection.
		if (pds == null) {
			cds = GapList.create();
		} else {
			// Maps each parameter to its type, keeping parameter order.
			cds = pds.mappedList(ParameterDef::getParamType);
		}
		return new ReferencedClassDefs(cds);
	}

	@Override
	public IReferencedClass<ClassDef> getMethodReturnType(MethodDef m) {
		ClassDef cd = m.getReturnType();
		// A missing return type gives null, not a reference with a null name.
		return cd != null ? new ReferencedClassDef(cd) : null;
	}

	@Override
	public boolean isClassAssignableFrom(ClassDef clazz1, ClassDef clazz2) {
		CtClass cc1 = clazz1.getCtClass();
		CtClass cc2 = clazz2.getCtClass();
		// Both classes need Javassist data; if either lacks it, the answer is false rather than an
		// error.
		if (cc1 != null && cc2 != null) {
			try {
				// Argument order follows Class.isAssignableFrom: clazz1 accepts clazz2 when clazz2
				// is a subtype of clazz1.
				return cc2.subtypeOf(cc1);
			} catch (NotFoundException e) {
				// A type in the hierarchy that Javassist cannot find makes the answer false
				// instead of propagating the exception.
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean isMethodConstructor(MethodDef md) {
		// Constructors are MethodDefs too; they are told apart only by their Javassist behavior
		// being a CtConstructor.
		return (md.getCtBehavior() instanceof CtConstructor);
	}

	@Override
	public ClassType getClassType(ClassDef clazz) {
		return clazz.getClassType();
	}

	@Override
	public NestedClassType getNestedClassType(ClassDef clazz) {
		NestedClassType type = ClassTools.getNestedClassType(clazz.getName());
		// The name alone cannot show whether a nested class is static, so a nested class without
		// the static modifier is reported as INNER_CLASS.
		if (type == NestedClassType.NESTED_CLASS && !isClassStatic(clazz))
			type = NestedClassType.INNER_CLASS;
		return type;
	}

	@Override
	protected MethodDef[] doGetDeclaredMethods(ClassDef clazz) {
		// Copies the declared methods into a new array.
		return clazz.getDeclaredMethods().toArray(MethodDef.class);
	}

	@Override
	protected MethodDef[] doGetDeclaredConstructors(ClassDef clazz) {
		// Always empty; no constructors are reported through this path.
		return new MethodDef[0];
	}

	@Override
	protected FieldDef[] doGetDeclaredFields(ClassDef clazz) {
		return clazz.getDeclaredFields().toArray(FieldDef.class);
	}

	@Override
	public MethodDef getDeclaredMethod(ClassDef clazz, String name, ClassDef[] parameterTypes) {
		Key2List<MethodDef, String, String> methods = clazz.getDeclaredMethods();
		// Methods are keyed by a typed name built from the name and parameter types, so overloads
		// with different parameter types get different keys.
		return methods.getByKey1(MethodDef.buildTypedName(name, parameterTypes));
	}

	@Override
	public FieldDef getDeclaredField(ClassDef clazz, String name) {
		Key1List<FieldDef, String> fields = clazz.getDeclaredFields();
		// Fields are keyed by their plain name.
		return fields.getByKey1(name);
	}

	// Members and classes known only from an access have no modifiers (null): none are reported
	@Override
	public int getClassModifiers(ClassDef c) {
		return Objects.requireNonNullElse(c.getModifiers(), 0);
	}

	@Override
	public int getMethodModifiers(MethodDef m) {
		return Objects.requireNonNullElse(m.getModifiers(), 0);
	}

	@Override
	public int getFieldModifiers(FieldDef f) {
		return Objects.requireNonNullElse(f.getModifiers(), 0);
	}

	@Override
	public IReferencedClass<ClassDef> getFieldType(FieldDef f) {
		ClassDef cd = f.getFieldType();
		// As with return types, a field with no type gives null, not an empty reference.
		return cd != null ? new ReferencedClassDef(cd) : null;
	}

	@Override
	public String getMethodName(MethodDef m) {
		return m.getName();
	}

	@Override
	public String getFieldName(FieldDef f) {
		return f.getName();
	}

	@Override
	public String doGetClassName(ClassDef c) {
		return c.getName();
	}
}
