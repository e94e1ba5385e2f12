/*
 * Wraps one field handle of generic type F and answers questions about it by delegating name and
 * modifier lookups to an IReflectImpl. A caller stores the field with setField before querying it.
 * Each query then reads the name or modifier bits again through REFLECT, and the is-methods decode
 * that int with ReflectModifier. Because setField returns this and replaces the field, one
 * instance can be reused for many fields.
 */
package org.vellario.ext.org.magicwerk.brownies.core.reflect;

//CHECKSTYLE:OFF
public class IReflectFields<C, M, F>
//CHECKSTYLE:ON

{
	public static final String NAME_SERIAL_VERSION_UID = "serialVersionUID";

	IReflectImpl<C, M, F> REFLECT;
	/**
	 * This is the field every query reads. It stays null until setField is called.
	 */
	F f;

	protected IReflectFields(IReflectImpl<C, M, F> reflect)
	{
		super();
		this.REFLECT = reflect;
	}

	public IReflectFields<C, M, F> setField(F f)
	{
		this.f = f;
		return this;
	}

	public String getName()
	{
		return REFLECT.getFieldName(f);
	}

	public int getModifiers()
	{
		return REFLECT.getFieldModifiers(f);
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

	public boolean isVolatile()
	{
		return ReflectModifier.isVolatile(getModifiers());
	}

	public boolean isTransient()
	{
		return ReflectModifier.isTransient(getModifiers());
	}

	/**
	 * The field {@link #NAME_SERIAL_VERSION_UID} is used by serialization to indicate the version of a serialized
	 * object.
	 * <p>
	 * Must be of type "static final long".
	 * 
	 * @see java.io.ObjectStreamClass
	 */
	public boolean isSerialVersionUID()
	{
		// The name is tested first, so the two modifier lookups run only when the name matches
		// exactly. The field's type is not checked here.
		return hasName(NAME_SERIAL_VERSION_UID) && isStatic() && isFinal();
	}

	public boolean hasName(String name)
	{
		// The comparison is case-sensitive. A null argument returns false because equals is called
		// on the field's name.
		return getName().equals(name);
	}

}
