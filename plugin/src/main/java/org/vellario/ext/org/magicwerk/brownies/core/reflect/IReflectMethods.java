package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;

/**
 * Contains method property access methods.
 */
//CHECKSTYLE:OFF
public class IReflectMethods<C, M, F>
//CHECKSTYLE:ON

{
	// Constants
	// ---------------------------------------------------------------------------------------------------------------

	public static final String PARAM_VOID = void.class.getName();
	public static final String PARAM_BOOLEAN = boolean.class.getName();
	public static final String PARAM_INT = int.class.getName();
	public static final String PARAM_OBJECT = Object.class.getName();
	public static final String PARAM_STRING = String.class.getName();
	public static final String PARAM_STRING_ARRAY = String.class.getName() + "[]";
	public static final String PARAM_OBJECT_INPUT_STREAM = ObjectInputStream.class.getName();
	public static final String PARAM_OBJECT_OUTPUT_STREAM = ObjectOutputStream.class.getName();

	public static final String NAME_MAIN = "main";
	public static final String NAME_INIT = "<init>";
	public static final String NAME_CLINIT = "<clinit>";
	public static final String NAME_GET_CLASS = "getClass";
	public static final String NAME_TO_STRING = "toString";
	public static final String NAME_HASH_CODE = "hashCode";
	public static final String NAME_EQUALS = "equals";
	public static final String NAME_VALUES = "values";
	public static final String NAME_VALUE_OF = "valueOf";
	public static final String NAME_FROM_VALUE = "fromValue";
	public static final String NAME_READ_OBJECT = "readObject";
	public static final String NAME_READ_OBJECT_NO_DATA = "readObjectNoData";
	public static final String NAME_WRITE_OBJECT = "writeObject";
	public static final String NAME_READ_RESOLVE = "readResolve";
	public static final String NAME_WRITE_REPLACE = "writeReplace";
	public static final String NAME_LAMBDA = "lambda$";
	public static final String NAME_RUN = "run";

	/**
	 * Like the other reflect helpers, this is a cursor over one method; setMethod rebinds it and
	 * every query reads m as set last.
	 */
	IReflectImpl<C, M, F> REFLECT;
	M m;
	boolean propertyGetClass;
	boolean allowFluentSetter = false;

	protected IReflectMethods(IReflectImpl<C, M, F> reflect)
	{
		super();
		this.REFLECT = reflect;
	}

	public IReflectMethods<C, M, F> setMethod(M m)
	{
		this.m = m;
		return this;
	}

	/**
	 * Determines whether "getClass()" is treated as getter method of the property "class".
	 * The default is false.
	 */
	public IReflectMethods<C, M, F> setPropertyGetClass(boolean propertyGetClass)
	{
		this.propertyGetClass = propertyGetClass;
		return this;
	}

	public IReflectMethods<C, M, F> setAllowFluentSetter(boolean allowFluentSetter)
	{
		this.allowFluentSetter = allowFluentSetter;
		return this;
	}

	public String getName()
	{
		return REFLECT.getMethodName(m);
	}

	public int getModifiers()
	{
		return REFLECT.getMethodModifiers(this.m);
	}

	public boolean isStatic()
	{
		return ReflectModifier.isStatic(getModifiers());
	}

	public boolean isPublic()
	{
		return ReflectModifier.isPublic(getModifiers());
	}

	public boolean isProtected()
	{
		return ReflectModifier.isProtected(getModifiers());
	}

	public boolean isPackaged()
	{
		return ReflectModifier.isPackaged(getModifiers());
	}

	public boolean isPrivate()
	{
		return ReflectModifier.isPrivate(getModifiers());
	}

	public boolean isAbstract()
	{
		return ReflectModifier.isAbstract(getModifiers());
	}

	public boolean isFinal()
	{
		return ReflectModifier.isFinal(getModifiers());
	}

	public boolean isSynchronized()
	{
		return ReflectModifier.isSynchronized(getModifiers());
	}

	public boolean isSynthetic()
	{
		return ReflectModifier.isSynthetic(getModifiers());
	}

	/**
	 * Check for an method being the static "main" method "
	 * <code>public static void main(String[] args)</code>".
	 */
	public boolean isMainMethod()
	{
		return hasName(NAME_MAIN) && isPublic() && isStatic() && hasParameterTypes(PARAM_STRING_ARRAY) &&
				hasReturnType(PARAM_VOID);
	}

	/**
	 * Check for method being getter method ("getXxx" or "isXxx" with no parameters and not void return type).
	 * 
	 * @return true if getter method, false otherwise
	 */
	public boolean isGetterMethod()
	{
		return getGetterProperty() != null;
	}

	public String getGetterProperty()
	{
		// A getter needs zero parameters and a non-void return type. getClass is excluded unless
		// propertyGetClass is set, and the name pattern is checked last by
		// getGetterProperty(String).
		if (hasParameterTypes() && !hasReturnType(PARAM_VOID) && (this.propertyGetClass || !NAME_GET_CLASS.equals(getName())))
		{
			return getGetterProperty(getName());
		}

		return null;
	}

	/**
	 * Check for method being setter method ("setXxx()" with one parameter and void return type).
	 * Set <em>allowFluentSetter</em> to <b>true</b> to allow any return type.
	 * 
	 * @return true if setter method, false otherwise
	 */
	public boolean isSetterMethod()
	{
		return getSetterProperty() != null;
	}

	public String getSetterProperty()
	{
		// The cast passes one null element, not a null array. A null entry is a wildcard in
		// matchType, so this means exactly one parameter of any type.
		if (!hasParameterTypes((String)null))
		{
			return null;
		}
		// Without allowFluentSetter, a setter returning this, such as "Builder setX(int)", is
		// rejected.
		if (!allowFluentSetter && !hasReturnType(PARAM_VOID))
		{
			return null;
		}
		return getSetterProperty(getName());
	}

	/**
	 * Object data methods are hashCode, equals, toString.
	 */
	public boolean isObjectDataMethod()
	{
		return isObjectMethodHashCode() || isObjectMethodEquals() || isObjectMethodToString();
	}

	public boolean isObjectMethodHashCode()
	{
		return hasName(NAME_HASH_CODE) && hasParameterTypes() && hasReturnType(PARAM_INT);
	}

	/**
	 * Checks for equals(Object), cannot check for more specific class equals(X) since compiler adds custom equals()
	 * method to resolve
	 * inheritance.
	 */
	public boolean isObjectMethodEquals()
	{
		// Only equals(Object) matches; an overload like equals(Foo) is not treated as the Object
		// data method.
		return hasName(NAME_EQUALS) && hasParameterTypes(PARAM_OBJECT) && hasReturnType(PARAM_BOOLEAN);
	}

	public boolean isObjectMethodToString()
	{
		return hasName(NAME_TO_STRING) && hasParameterTypes() && hasReturnType(PARAM_STRING);
	}

	/**
	 * One of the serialization methods:
	 * isReadObjectMethod, isReadObjectNoDataMethod, isWriteObjectMethod, isReadResolveMethod, isWriteReplaceMethod
	 * 
	 * @see java.io.Serializable, java.io.Externalizable, java.io.ObjectInputStream, java.io.ObjectOutputStream,
	 *      java.io.ObjectStreamConstants
	 */
	public boolean isSerializeObjectMethod()
	{
		return isReadObjectMethod() || isReadObjectNoDataMethod() ||
				isWriteObjectMethod() ||
				isReadResolveMethod() || isWriteReplaceMethod();
	}

	/*@formatter:off*/
	//-------------------------------------------------------------------
	// Serialization methods
	//-------------------------------------------------------------------
	/**
	 * Check for instance method
	 * <code>private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException;</code>
	 * <p>
	 * The readObject method is responsible for reading from the stream and restoring the classes fields. It may call
	 * ObjectInputStream.defaultReadObject to invoke the default mechanism for restoring the objects non-static and
	 * non-transient fields.
	 * The defaultReadObject method uses information in the stream to assign the fields of the object saved in the stream
	 * with the corresponding
	 * named fields in the current object. This handles the case when the class has evolved to add new fields. The method
	 * does not need to
	 * concern itself with the state belonging to its superclasses or subclasses. State is saved by writing the
	 * individual fields to the
	 * ObjectOutputStream using the writeObject method or by using the methods for primitive data types supported by
	 * DataOutput.
	 */
	public boolean isReadObjectMethod()
	{
		return hasName(NAME_READ_OBJECT) && hasParameterTypes(PARAM_OBJECT_INPUT_STREAM) && hasReturnType(PARAM_VOID) &&
				isSerializePrivateMethod();
	}

	/**
	 * Check for instance method
	 * <code>private void readObjectNoData(); throws ObjectStreamException;</code>
	 * <p>
	 * The readObjectNoData method is responsible for initializing the state of the object for its class. It is called
	 * when the serialization
	 * stream specifies that the superclass was not previously serialized. It is also called if the serialization stream
	 * has been tampered with;
	 * therefore, readObjectNoData ensures that subclass state is initialized in a proper fashion.
	 */
	public boolean isReadObjectNoDataMethod()
	{
		return hasName(NAME_READ_OBJECT_NO_DATA) && hasParameterTypes() && hasReturnType(PARAM_VOID) && isSerializePrivateMethod();
	}

	/**
	 * Check for instance method
	 * <code>private void writeObject(java.io.ObjectOutputStream out) throws IOException;</code>
	 * <p>
	 * Each subclass of a serializable class can define its own writeObject and readObject methods. It is the
	 * responsibility of these methods
	 * to save and restore the state of the particular subclass.
	 */
	public boolean isWriteObjectMethod()
	{
		return hasName(NAME_WRITE_OBJECT) && hasParameterTypes(PARAM_OBJECT_OUTPUT_STREAM) && hasReturnType(PARAM_VOID) &&
				isSerializePrivateMethod();
	}

	/**
	 * Check for instance method
	 * <code>Object readResolve();</code>
	 * <p>
	 * Should have return type of object. java.io.Serializable does not mention a "throws" clause, all other documented
	 * classes do not
	 * define one either. Still, an exception may occur if the object returned by the instance method readResolve of a
	 * serialized instance is
	 * inaccessible and cannot be assigned to the field defined in the deserialized object.
	 * <p>
	 * readResolve is much like writeReplace in that it is directly invoked by serialization methods. It comes into play
	 * during deserialization.
	 * It allows a class to substitute an unusual object for the one created by serialization when the object graph has
	 * been completely read from
	 * the stream. Typically it is used to canonicalize instances that are known to have multiple equivalent
	 * representations after deserialization,
	 * if the programming contract of the class requires that identity is maintained between such entities before and
	 * after serialization.
	 */
	public boolean isReadResolveMethod()
	{
		return hasName(NAME_READ_RESOLVE) && hasParameterTypes() && hasReturnType(PARAM_OBJECT) &&
				isSerializeInheritableMethod();
	}

	/**
	 * Check for instance method
	 * <code>Object writeReplace();</code>
	 * <p>
	 * Should have return type of object. java.io.Serializable does not mention a "throws" clause, all other documented
	 * classes do not
	 * define one either. Still, an exception may occur if the object returned by the instance method writeReplace of a
	 * serialized instance is
	 * inaccessible and cannot be assigned to the field defined in the deserialized object.
	 * <p>
	 * The writeReplace and readResolve methods, if implemented by a class, allow classes to provide a replacement or
	 * fixed up object for itself.
	 */
	public boolean isWriteReplaceMethod()
	{
		return hasName(NAME_WRITE_REPLACE) && hasParameterTypes() && hasReturnType(PARAM_OBJECT) &&
				isSerializeInheritableMethod();
	}

	// Helpers
	// ---------------------------------------------------------------------------------------------------------------

	boolean isSerializePrivateMethod()
	{
		// readObject, readObjectNoData and writeObject count only as private instance methods; a
		// static or non-private variant is rejected.
		return isPrivate() && !isStatic();
	}

	boolean isSerializeInheritableMethod()
	{
		// readResolve and writeReplace may have any access level, but they must not be static.
		return !isStatic();
	}

	/**
	 * Check for method being lambda method (name starting with "lambda$").
	 */
	public boolean isLambdaMethod()
	{
		return isLambdaMethodName(getName());
	}

	boolean isLambdaMethodName(String name)
	{
		// Matched by prefix, so "lambda$main$0" matches and "mylambda$" does not.
		return name.startsWith(NAME_LAMBDA);
	}

	/**
	 * Check for method being an enum method ("valueOf" or "values"). Has to be called on the method in the enum class.
	 */
	public boolean isEnumMethod()
	{
		return isEnumMethodValueOf() || isEnumMethodValues();
	}

	public boolean isEnumMethodValues()
	{
		return isEnumClass() &&
				hasName(NAME_VALUES) &&
				hasParameterTypes();
	}

	public boolean isEnumMethodValueOf()
	{
		return isEnumClass() &&
				hasName(NAME_VALUE_OF) &&
				hasParameterTypes(PARAM_STRING);
	}

	public boolean isEnumClass()
	{
		// The enum check uses the declaring class, so methods that the enum class does not declare
		// itself never count as enum methods.
		return REFLECT.getClassType(this.REFLECT.getMethodDeclaringClass(this.m)) == ClassType.ENUM;
	}

	/**
	 * Check for method being a constructor of an enum class.
	 */
	public boolean isEnumConstructor()
	{
		return isEnumClass() && isConstructor();
	}

	/**
	 * Check for static initializer method "<clinit>()".
	 */
	public boolean isClassConstructor()
	{
		return NAME_CLINIT.equals(getName());
	}

	/**
	 * Check for method being a constructor.
	 */
	public boolean isConstructor()
	{
		return this.REFLECT.isMethodConstructor(this.m);
	}

	/**
	 * Check for method being a default constructor.
	 * A default constructor has no parameters and returns void.
	 */
	public boolean isDefaultConstructor()
	{
		// This matches only when the reflect implementation reports void as the return type of a
		// constructor.
		return isConstructor() && hasReturnType(PARAM_VOID) && hasParameterTypes();
	}

	/**
	 * Check for method being a constructor which may have been generated by the compiler as default constructor:
	 * it has no parameters except the implicit ones (the enclosing instance for an inner class, name and ordinal
	 * for an enum).
	 */
	public boolean isPossibleDefaultConstructor()
	{
		if (!isConstructor() || isClassConstructor())
		{
			return false;
		}
		if (isEnumClass())
		{
			return hasParameterTypes(PARAM_STRING, PARAM_INT);
		}
		C c = REFLECT.getMethodDeclaringClass(m);
		if (REFLECT.getNestedClassType(c) == NestedClassType.INNER_CLASS)
		{
			return hasParameterTypes(ClassTools.getParentNameByDollar(REFLECT.getClassName(c)));
		}
		return hasParameterTypes();
	}

	/**
	 * Check for method being the method "<code>public void run()</code>" of {@link Runnable}.
	 */
	public boolean isRunnableRunMethod()
	{
		return hasName(NAME_RUN) && isPublic() && !isStatic() && hasParameterTypes() && hasReturnType(PARAM_VOID);
	}

	public boolean hasName(String name)
	{
		return getName().equals(name);
	}

	public boolean hasReturnType(String clazz)
	{
		// Types are compared by their class reference strings, as in PARAM_STRING_ARRAY
		// ("java.lang.String[]"). A null expected type accepts any return type.
		String c = REFLECT.getMethodReturnType(m).getClassReference();
		return matchType(clazz, c);
	}

	public boolean hasParameterTypes(String... clazzes)
	{
		IList<String> cs = REFLECT.getMethodParameterTypes(m).getClassReferences();
		// The arity must match exactly: no arguments means zero parameters, and one null argument
		// means one parameter of any type.
		if (cs.size() != clazzes.length)
		{
			return false;
		}
		for (int i = 0; i < clazzes.length; i++)
		{
			if (!matchType(clazzes[i], cs.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if the first X parameters of a method match the passed in clazzes.
	 */
	public boolean startsWithParameterTypes(String... clazzes)
	{
		IList<String> cs = REFLECT.getMethodParameterTypes(m).getClassReferences();
		// This is a prefix match; the method may have more parameters than are given.
		if (cs.size() < clazzes.length)
		{
			return false;
		}
		for (int i = 0; i < clazzes.length; i++)
		{
			if (!matchType(clazzes[i], cs.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	boolean matchType(String c1, String c2)
	{
		// A null pattern is a wildcard. Otherwise equals is used, so a null actual type never
		// matches a non-null pattern.
		return c1 == null || c1.equals(c2);
	}

	/**
	 * Returns the property name of a getter method or null if not a valid getter method.
	 * <p>
	 * Examples: <br/>
	 * - getProperty() -> property <br/>
	 * - isProperty() -> property <br/>
	 * 
	 * @param methodName Method name
	 * @return Property name or null if not a valid getter method
	 */
	public String getGetterProperty(String methodName)
	{
		// An empty name returns null before any substring call.
		if (StringTools.isEmpty(methodName))
		{
			return null;
		}

		String property = null;
		// "is" is tried before "get". It needs at least one more character, which must be
		// uppercase: "isOpen" gives "Open", while "island" and "is" give null.
		if (methodName.length() >= 3 && methodName.substring(0, 2).equals("is") && Character.isUpperCase(methodName.charAt(2)))
		{
			property = methodName.substring(2);
		}
		else if (methodName.length() >= 4 && methodName.substring(0, 3).equals("get") &&
				Character.isUpperCase(methodName.charAt(3)))
		{
			property = methodName.substring(3);
		}

		// convert to normal property case and correctly handle UPPER case
		// Example: "getURL()" -> "url"
		// Example: "getPackageName()" -> packageName
		if (property != null)
		{
			int pos;
			// The whole leading run of capitals is lowercased: "URL" gives "url" and "PackageName"
			// gives "packageName". For "URLPath" the run includes the P, so the result is
			// "urlpath".
			for (pos = 1; pos < property.length(); pos++)
			{
				if (!Character.isUpperCase(property.charAt(pos)))
				{
					break;
				}
			}
			property = property.substring(0, pos).toLowerCase() + property.substring(pos);
		}

		return property;
	}

	/**
	 * Returns the property name of a setter method or null if not a valid setter method.
	 * <p>
	 * Examples: <br/>
	 * - setProperty(value) -> property <br/>
	 * 
	 * @param methodName Method name
	 * @return Property name or null if not a valid setter method
	 */
	public String getSetterProperty(String methodName)
	{
		if (StringTools.isEmpty(methodName))
		{
			return null;
		}

		String property = null;
		// "set" must be followed by an uppercase letter: "setName" gives "Name" before case
		// conversion, while "settle" and "set" give null.
		if (methodName.length() >= 4 && methodName.substring(0, 3).equals("set") && Character.isUpperCase(methodName.charAt(3)))
		{
			property = methodName.substring(3);
		}

		// convert to normal property case and correctly handle UPPER case
		// Example: "setURL()" -> "url"
		// Example: "setPackageName()" -> packageName
		if (property != null)
		{
			int pos;
			// Case conversion is the same as for getters, so "setURL" gives "url".
			for (pos = 1; pos < property.length(); pos++)
			{
				if (!Character.isUpperCase(property.charAt(pos)))
				{
					break;
				}
			}
			property = property.substring(0, pos).toLowerCase() + property.substring(pos);
		}

		return property;
	}

}
