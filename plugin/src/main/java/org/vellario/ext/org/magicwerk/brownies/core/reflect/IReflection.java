package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Array;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Types shared by the reflection implementations (see {@link IReflectImpl}) over Java reflection, javassist and
 * the analyzer model. The generic types take the type C of class objects.
 */
public interface IReflection {

	/**
	 * Type known by its class name.
	 */
	public interface IClassType {
		/**
		 * @return class name, e.g. "java.lang.String" or "int[]"
		 */
		String getClassName();
	}

	/**
	 * Type known by its class name which may also give access to its class object.
	 */
	public interface IClassRefType<C> extends IClassType {
		/**
		 * @return class object, null if it is not available
		 */
		C getClassObject();
	}

	/**
	 * Return and parameter types of a method.
	 */
	public interface IMethodType {
		IClassType getReturnType();

		IList<? extends IClassType> getParameterTypes();
	}

	/**
	 * Method with name, return and parameter types.
	 */
	public interface IMethodName extends IMethodType {
		String getMethodName();

		/**
		 * @return method name with parameter types given by their simple names, e.g. "put(String,int)"
		 */
		String getSimpleTypedName();
	}

	/**
	 * Class type given by its name only.
	 */
	public static class SimpleClassType implements IClassType {
		String className;

		public SimpleClassType(String className) {
			this.className = className;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public String toString() {
			return className;
		}
	}

	/**
	 * Method type given by the names of return and parameter types.
	 */
	public static class SimpleMethodType implements IMethodType {
		SimpleClassType returnType;
		IList<SimpleClassType> parameterTypes = GapList.create();

		public SimpleMethodType(SimpleClassType returnType) {
			this.returnType = returnType;
		}

		@Override
		public SimpleClassType getReturnType() {
			return returnType;
		}

		@Override
		public IList<SimpleClassType> getParameterTypes() {
			return parameterTypes;
		}
	}

	/**
	 * Reference to a class: the class name and, if it could be resolved, the class object.
	 */
	public static class IReferencedClass<C> implements IClassRefType<C> {
		C classObject;
		String className;

		public IReferencedClass(C classObject, String className) {
			this.classObject = classObject;
			this.className = className;
		}

		@Override
		public C getClassObject() {
			return classObject;
		}

		@Override
		public String getClassName() {
			return className;
		}

		/**
		 * @return class name, see {@link #getClassName}
		 */
		public String getClassReference() {
			return className;
		}

		@Override
		public String toString() {
			return className;
		}
	}

	/**
	 * List of class references.
	 */
	public abstract static class IReferencedClasses<C> {
		IList<IReferencedClass<C>> classes = GapList.create();

		/**
		 * @return type of class objects, used to create arrays
		 */
		public abstract Class<?> getType();

		public IList<IReferencedClass<C>> getClasses() {
			return classes;
		}

		/**
		 * @return names of all referenced classes
		 */
		public IList<String> getClassNames() {
			return classes.map(IReferencedClass::getClassName);
		}

		/**
		 * @return names of all referenced classes, see {@link #getClassNames}
		 */
		public IList<String> getClassReferences() {
			return getClassNames();
		}

		/**
		 * @return class objects of the classes which could be resolved (unresolved classes are left out)
		 */
		public IList<C> getClassObjects() {
			return classes.filterMap(c -> c.getClassObject() != null, IReferencedClass::getClassObject);
		}

		/**
		 * @return class objects of all classes, null for the classes which could not be resolved
		 */
		@SuppressWarnings("unchecked")
		public C[] getClassObjectArray() {
			C[] cs = (C[]) Array.newInstance(getType(), classes.size());
			for (int i = 0; i < cs.length; i++) {
				cs[i] = classes.get(i).getClassObject();
			}
			return cs;
		}

		@Override
		public String toString() {
			return classes.toString();
		}
	}
}
