package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.util.HashSet;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Reflection over classes of type C, methods and constructors of type M and fields of type F.<br>
 * The implementations (Java reflection, javassist, analyzer model) provide the access to single elements, this
 * class computes hierarchies, inherited members and overriding on top of them.<br>
 * Classes are referenced by {@link IReferencedClass}: the class name is always known, the class object only if
 * the class could be resolved. Walks through the hierarchy stop at classes which cannot be resolved.
 */
//CHECKSTYLE:OFF
public abstract class IReflectImpl<C, M, F> implements IReflection {
	//CHECKSTYLE:ON

	// Implementation specific access

	public abstract IReferencedClass<C> createReferencedClass(C clazz);

	public abstract IReferencedClasses<C> createReferencedClasses();

	public abstract String doGetClassName(C clazz);

	public abstract int getClassModifiers(C clazz);

	public abstract ClassType getClassType(C clazz);

	public abstract NestedClassType getNestedClassType(C clazz);

	/**
	 * @return superclass, the reference has no name if there is no superclass (e.g. for interfaces)
	 */
	public abstract IReferencedClass<C> getSuperclass(C clazz);

	/**
	 * @return directly implemented interfaces (or extended interfaces for an interface)
	 */
	public abstract IReferencedClasses<C> getInterfaces(C clazz);

	/**
	 * @return class declaring the nested class, null for a top level class
	 */
	public abstract IReferencedClass<C> getClassDeclaringClass(C clazz);

	public abstract C getArrayComponentType(C clazz);

	/**
	 * @return true if clazz2 is clazz1 or a subtype of it
	 */
	public abstract boolean isClassAssignableFrom(C clazz1, C clazz2);

	protected abstract M[] doGetDeclaredMethods(C clazz);

	protected abstract M[] doGetDeclaredConstructors(C clazz);

	protected abstract F[] doGetDeclaredFields(C clazz);

	/**
	 * @return method declared in class with given name and parameter types, null if there is none
	 */
	@SuppressWarnings("unchecked")
	public abstract M getDeclaredMethod(C clazz, String name, C... parameterTypes);

	/**
	 * @return field declared in class with given name, null if there is none
	 */
	public abstract F getDeclaredField(C clazz, String name);

	public abstract String getMethodName(M method);

	public abstract int getMethodModifiers(M method);

	public abstract C getMethodDeclaringClass(M method);

	public abstract boolean isMethodConstructor(M method);

	public abstract IReferencedClasses<C> getMethodParameterTypes(M method);

	/**
	 * @return return type, void for constructors
	 */
	public abstract IReferencedClass<C> getMethodReturnType(M method);

	public abstract String getFieldName(F field);

	public abstract int getFieldModifiers(F field);

	public abstract C getFieldDeclaringClass(F field);

	public abstract IReferencedClass<C> getFieldType(F field);

	// Classes

	/**
	 * @return name of class, null for null
	 */
	public String getClassName(C clazz) {
		return (clazz != null) ? doGetClassName(clazz) : null;
	}

	public boolean isArrayType(C clazz) {
		return getClassType(clazz) == ClassType.ARRAY;
	}

	public Access getClassAccess(C clazz) {
		return Access.of(getClassModifiers(clazz));
	}

	public boolean isClassStatic(C clazz) {
		return ReflectModifier.isStatic(getClassModifiers(clazz));
	}

	public boolean isClassAbstract(C clazz) {
		return ReflectModifier.isAbstract(getClassModifiers(clazz));
	}

	public boolean isClassFinal(C clazz) {
		return ReflectModifier.isFinal(getClassModifiers(clazz));
	}

	/**
	 * Check if a value of class objClass is an instance of class assignClass, i.e. objClass is assignClass or one
	 * of its subtypes.
	 */
	public boolean isInstance(C assignClass, C objClass) {
		if (assignClass == null || objClass == null) {
			return false;
		}
		return assignClass.equals(objClass) || isClassAssignableFrom(assignClass, objClass);
	}

	/**
	 * Check if a value of class objClass can be assigned to a variable of class assignClass: it is an instance
	 * (see {@link #isInstance}) or a primitive value which is widened (e.g. int to long).
	 */
	public boolean isAssignable(C assignClass, C objClass) {
		if (isInstance(assignClass, objClass)) {
			return true;
		}
		if (assignClass == null || objClass == null) {
			return false;
		}
		String to = getClassName(assignClass);
		String from = getClassName(objClass);
		int pos = PRIMITIVE_WIDENING.indexOf(from);
		return pos != -1 && PRIMITIVE_WIDENING.indexOf(to) > pos && !"char".equals(to)
				&& !("char".equals(from) && "short".equals(to));
	}

	/** Primitive types in the order of widening conversions (char widens to int and the following types) */
	static final IList<String> PRIMITIVE_WIDENING = GapList.create("byte", "char", "short", "int", "long", "float", "double");

	/**
	 * Compare classes so that a class comes after its supertypes: classes with fewer supertypes come first,
	 * classes with the same number are ordered by name.
	 */
	public int compareByDependency(C clazz1, C clazz2) {
		int cmp = Integer.compare(getAllTypes(clazz1).getClasses().size(), getAllTypes(clazz2).getClasses().size());
		return (cmp != 0) ? cmp : getClassName(clazz1).compareTo(getClassName(clazz2));
	}

	/**
	 * Return the access a caller has to the members of a class: PRIVATE if both belong to the same top level
	 * class, PACKAGE if they are in the same package, PROTECTED if the caller is a subclass, else PUBLIC.
	 * Use {@link Access#canAccessFrom} to check a member against it.
	 */
	public Access getAccessScope(C caller, C clazz) {
		String callerName = getClassName(caller);
		String className = getClassName(clazz);
		if (getTopLevelName(callerName).equals(getTopLevelName(className))) {
			return Access.PRIVATE;
		} else if (ClassTools.getPackageName(callerName).equals(ClassTools.getPackageName(className))) {
			return Access.PACKAGE;
		} else if (isClassAssignableFrom(clazz, caller)) {
			return Access.PROTECTED;
		} else {
			return Access.PUBLIC;
		}
	}

	static String getTopLevelName(String className) {
		String pkg = ClassTools.getParentNameByDot(className);
		String name = ClassTools.getLocalNameByDot(className);
		int pos = name.indexOf('$');
		return ClassTools.getFullNameByDot(pkg, (pos == -1) ? name : name.substring(0, pos));
	}

	// Class hierarchy

	/**
	 * @return superclass and directly implemented interfaces
	 */
	public IReferencedClasses<C> getSuperTypes(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		IReferencedClass<C> rc = getSuperclass(clazz);
		if (rc != null && rc.getClassName() != null) {
			rcs.getClasses().add(rc);
		}
		rcs.getClasses().addAll(getInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * @return all superclasses starting with the direct superclass (the walk stops at an unresolved class)
	 */
	public IReferencedClasses<C> getParentClasses(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		addParentClasses(clazz, rcs);
		return rcs;
	}

	/**
	 * @return class itself followed by all superclasses
	 */
	public IReferencedClasses<C> getAllClasses(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		rcs.getClasses().add(createReferencedClass(clazz));
		addParentClasses(clazz, rcs);
		return rcs;
	}

	void addParentClasses(C clazz, IReferencedClasses<C> rcs) {
		IReferencedClass<C> rc = getSuperclass(clazz);
		while (rc != null && rc.getClassName() != null) {
			rcs.getClasses().add(rc);
			if (rc.getClassObject() == null) {
				break;
			}
			rc = getSuperclass(rc.getClassObject());
		}
	}

	/**
	 * @return all interfaces implemented by the class, its superclasses and the implemented interfaces, each
	 *         listed once (an interface itself is not included)
	 */
	public IReferencedClasses<C> getParentInterfaces(C clazz) {
		return collectInterfaces(clazz, true);
	}

	/**
	 * @return all interfaces as returned by {@link #getParentInterfaces} preceded by the class itself if it is an
	 *         interface
	 */
	public IReferencedClasses<C> getAllInterfaces(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		if (getClassType(clazz) == ClassType.INTERFACE || getClassType(clazz) == ClassType.ANNOTATION) {
			rcs.getClasses().add(createReferencedClass(clazz));
		}
		rcs.getClasses().addAll(getParentInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * @return all interfaces as returned by {@link #getParentInterfaces}, but an interface is listed each time
	 *         it is reached through the hierarchy
	 */
	public IReferencedClasses<C> getDuplicateInterfaces(C clazz) {
		return collectInterfaces(clazz, false);
	}

	IReferencedClasses<C> collectInterfaces(C clazz, boolean distinct) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		for (C c : getAllClasses(clazz).getClassObjects()) {
			addInterfaces(c, rcs, distinct);
		}
		return rcs;
	}

	void addInterfaces(C clazz, IReferencedClasses<C> rcs, boolean distinct) {
		for (IReferencedClass<C> rc : getInterfaces(clazz).getClasses()) {
			if (distinct && rcs.getClassNames().contains(rc.getClassName())) {
				continue;
			}
			rcs.getClasses().add(rc);
			if (rc.getClassObject() != null) {
				addInterfaces(rc.getClassObject(), rcs, distinct);
			}
		}
	}

	/**
	 * @return class itself, all superclasses and all interfaces, each listed once
	 */
	public IReferencedClasses<C> getAllTypes(C clazz) {
		IReferencedClasses<C> rcs = getAllClasses(clazz);
		for (C c : rcs.getClassObjects()) {
			addInterfaces(c, rcs, true);
		}
		return rcs;
	}

	// Members

	/**
	 * @return declared constructors followed by declared methods
	 */
	public IList<M> getDeclaredMethods(C clazz) {
		IList<M> ms = GapList.create(doGetDeclaredConstructors(clazz));
		ms.addAll(GapList.create(doGetDeclaredMethods(clazz)));
		return ms;
	}

	public IList<F> getDeclaredFields(C clazz) {
		return GapList.create(doGetDeclaredFields(clazz));
	}

	/**
	 * @return methods (without constructors) declared in the class and all its supertypes, including overridden
	 *         ones
	 */
	public IList<M> getAllMethods(C clazz) {
		IList<M> ms = GapList.create();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			for (M m : doGetDeclaredMethods(c)) {
				if (!isMethodConstructor(m)) {
					ms.add(m);
				}
			}
		}
		return ms;
	}

	/**
	 * @return fields declared in the class and all its supertypes
	 */
	public IList<F> getAllFields(C clazz) {
		IList<F> fs = GapList.create();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			fs.addAll(GapList.create(doGetDeclaredFields(c)));
		}
		return fs;
	}

	/**
	 * @return methods which can be called on the class: its declared constructors and methods and the inherited
	 *         non-private methods which are not overridden
	 */
	public IList<M> getAccessedMethods(C clazz) {
		IList<M> ms = GapList.create();
		Set<String> keys = new HashSet<>();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			boolean self = c.equals(clazz);
			for (M m : getDeclaredMethods(c)) {
				if (!self && (isMethodConstructor(m) || isMethodPrivate(m))) {
					continue;
				}
				if (keys.add(getMethodKey(m))) {
					ms.add(m);
				}
			}
		}
		return ms;
	}

	/**
	 * @return method with given name and parameter types (given by class names) which can be called on the
	 *         class, see {@link #getAccessedMethods}, null if there is none
	 */
	public M getAccessedMethod(C clazz, String name, String... parameterTypes) {
		String key = name + GapList.create(parameterTypes);
		for (M m : getAccessedMethods(clazz)) {
			if (getMethodKey(m).equals(key)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return method with the name and parameter types of given method which can be called on the class, null if
	 *         there is none
	 */
	public M getAccessedMethod(M method, C clazz) {
		IList<String> types = getMethodParameterTypes(method).getClassNames();
		return getAccessedMethod(clazz, getMethodName(method), types.toArray(new String[0]));
	}

	/**
	 * @return field with the name of given field which can be accessed in the class (declared in it or inherited
	 *         if not private), null if there is none
	 */
	public F getAccessedField(F field, C clazz) {
		String name = getFieldName(field);
		for (C c : getAllTypes(clazz).getClassObjects()) {
			F f = getDeclaredField(c, name);
			if (f != null && (c.equals(clazz) || !ReflectModifier.isPrivate(getFieldModifiers(f)))) {
				return f;
			}
		}
		return null;
	}

	String getMethodKey(M method) {
		return getMethodName(method) + getMethodParameterTypes(method).getClassNames();
	}

	// Overriding

	/**
	 * @return methods in the supertypes of the declaring class which are overridden by the method, in the order
	 *         of {@link #getAllTypes}
	 */
	public IList<M> getParentOverriddenMethods(M method) {
		IList<M> ms = GapList.create();
		if (isMethodConstructor(method) || isMethodStatic(method) || isMethodPrivate(method)) {
			return ms;
		}
		C clazz = getMethodDeclaringClass(method);
		String key = getMethodKey(method);
		for (C c : getAllTypes(clazz).getClassObjects()) {
			if (c.equals(clazz)) {
				continue;
			}
			for (M m : doGetDeclaredMethods(c)) {
				if (!isMethodConstructor(m) && !isMethodStatic(m) && !isMethodPrivate(m) && getMethodKey(m).equals(key)) {
					ms.add(m);
				}
			}
		}
		return ms;
	}

	/**
	 * @return method itself followed by the methods it overrides, see {@link #getParentOverriddenMethods}
	 */
	public IList<M> getAllOverriddenMethods(M method) {
		IList<M> ms = getParentOverriddenMethods(method);
		ms.add(0, method);
		return ms;
	}

	/**
	 * Return the method where the given method has been declared first, i.e. the last method it overrides, or the
	 * method itself if it overrides none.
	 */
	public M getDeclaredMethod(M method) {
		IList<M> ms = getAllOverriddenMethods(method);
		return ms.getLast();
	}

	// Methods

	public Access getMethodAccess(M method) {
		return Access.of(getMethodModifiers(method));
	}

	public boolean isMethodStatic(M method) {
		return ReflectModifier.isStatic(getMethodModifiers(method));
	}

	public boolean isMethodAbstract(M method) {
		return ReflectModifier.isAbstract(getMethodModifiers(method));
	}

	public boolean isMethodFinal(M method) {
		return ReflectModifier.isFinal(getMethodModifiers(method));
	}

	public boolean isMethodSynchronized(M method) {
		return ReflectModifier.isSynchronized(getMethodModifiers(method));
	}

	boolean isMethodPrivate(M method) {
		return ReflectModifier.isPrivate(getMethodModifiers(method));
	}

	/**
	 * @return true for the static initializer of a class
	 */
	public boolean isMethodClassConstructor(M method) {
		return isMethodConstructor(method) && isMethodStatic(method);
	}

	/**
	 * @return true for constructors creating instances (i.e. not for the static initializer)
	 */
	public boolean isMethodInstanceConstructor(M method) {
		return isMethodConstructor(method) && !isMethodStatic(method);
	}

	/**
	 * Return signature of method with the parameter types, e.g. "(java.lang.String,int)" or "(String,int)" if
	 * simple is true.
	 */
	public String getMethodJavaSignature(M method, boolean simple) {
		IList<String> types = getMethodParameterTypes(method).getClassNames();
		return ReflectSignature.getJavaMethodSignature(types, t -> simple ? ClassTools.getLocalNameByDotOrDollar(t) : t);
	}

	// Fields

	public Access getFieldAccess(F field) {
		return Access.of(getFieldModifiers(field));
	}

	public boolean isFieldStatic(F field) {
		return ReflectModifier.isStatic(getFieldModifiers(field));
	}

	public boolean isFieldFinal(F field) {
		return ReflectModifier.isFinal(getFieldModifiers(field));
	}

	/**
	 * Return type of field, e.g. "java.lang.String" or "String" if simple is true.
	 */
	public String getFieldJavaSignature(F field, boolean simple) {
		String type = getFieldType(field).getClassName();
		return simple ? ClassTools.getLocalNameByDotOrDollar(type) : type;
	}
}
