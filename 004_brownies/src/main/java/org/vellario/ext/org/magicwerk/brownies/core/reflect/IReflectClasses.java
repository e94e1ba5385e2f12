package org.vellario.ext.org.magicwerk.brownies.core.reflect;

//CHECKSTYLE:OFF
public class IReflectClasses<C, M, F>
//CHECKSTYLE:ON

{
	IReflectImpl<C, M, F> reflect;
	IReflectMethods<C, M, F> reflectMethods;
	C c;

	public IReflectClasses(IReflectImpl<C, M, F> reflect)
	{
		super();
		this.reflect = reflect;
		this.reflectMethods = new IReflectMethods<>(reflect);
	}

	public IReflectClasses<C, M, F> setClass(C c)
	{
		this.c = c;
		return this;
	}

	public String getName()
	{
		return reflect.getClassName(c);
	}

	public int getModifiers()
	{
		return reflect.getClassModifiers(c);
	}

	public boolean hasName(String name)
	{
		return getName().equals(name);
	}

	/**
	 * Scans declared methods only, so an inherited main is not found; returns the first match or
	 * null. This reuses the shared reflectMethods cursor, so its current method is overwritten.
	 */
	public M getMainMethod()
	{
		M[] ms = reflect.doGetDeclaredMethods(c);
		for (M m : ms)
		{
			if (reflectMethods.setMethod(m).isMainMethod())
			{
				return m;
			}
		}
		return null;
	}

	public boolean isObject()
	{
		return getName().equals("java.lang.Object");
	}

	/**
	 * Check whether toString() is declared by a class other than java.lang.Object.
	 */
	public boolean hasMethodToString()
	{
		M m = reflect.getAccessedMethod(c, "toString");
		if (m == null)
		{
			return false;
		}

		// This local shadows the field c and names the class that declares the resolved toString.
		// A null lookup counts as not overridden.
		C c = reflect.getMethodDeclaringClass(m);
		return !"java.lang.Object".equals(reflect.getClassName(c));
	}
}
