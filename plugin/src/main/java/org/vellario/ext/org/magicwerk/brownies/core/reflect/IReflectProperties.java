/*
 * Builds a list of bean-style properties for a class by merging its fields with its getter and
 * setter methods, keyed by property name. getProperties(C) chooses inherited or declared-only
 * members depending on supportSuper, and removes constructors. It also removes static members
 * unless supportStatic is set, then passes both lists to getProperties(methods, fields). That
 * method makes three passes in a fixed order: fields, then getters, then setters. Each pass looks
 * up the PropertyInfo by name and either creates it or fills an empty slot, subject to type and
 * static checks. reflectMethods serves as a cursor, moved with setMethod to classify each method.
 */
package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;

//CHECKSTYLE:OFF
public class IReflectProperties<C, M, F>
//CHECKSTYLE:ON

{
	IReflectImpl<C, M, F> reflect;
	IReflectMethods<C, M, F> reflectMethods;
	/**
	 * When false (the default for this field), getProperties(C) strips static methods and fields
	 * before matching.
	 */
	boolean supportStatic;

	/**
	 * Holds what was found for one property: its name, the type and static flag of the member that
	 * created the entry, and the field, getter and setter attached to it.
	 */
	public static class PropertyInfo<C, M, F>
	{
		String name;
		C type;
		boolean staticType;
		F field;
		M getterMethod;
		M setterMethod;

		PropertyInfo(String name)
		{
			super();
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public C getType()
		{
			return type;
		}

		public PropertyInfo<C, M, F> setType(C type)
		{
			this.type = type;
			return this;
		}

		boolean getStaticType()
		{
			return staticType;
		}

		public PropertyInfo<C, M, F> setStaticType(boolean staticType)
		{
			this.staticType = staticType;
			return this;
		}

		public F getField()
		{
			return field;
		}

		public PropertyInfo<C, M, F> setField(F field)
		{
			this.field = field;
			return this;
		}

		public M getGetterMethod()
		{
			return getterMethod;
		}

		public PropertyInfo<C, M, F> setGetterMethod(M getMethod)
		{
			this.getterMethod = getMethod;
			return this;
		}

		public M getSetterMethod()
		{
			return setterMethod;
		}

		public PropertyInfo<C, M, F> setSetterMethod(M setMethod)
		{
			this.setterMethod = setMethod;
			return this;
		}

		@Override
		public String toString()
		{
			StringPrinter buf = new StringPrinter();

			buf.add(name);
			// Sets the bracket and comma markers used by the conditional field, getter and setter
			// labels added next.
			buf.endMarker().setBeginMarker(" [").setEndMarker("]").setElemMarker(", ");
			buf.addCond(field, "field");
			buf.addCond(getterMethod, "getter");
			buf.addCond(setterMethod, "setter");
			return buf.toString();
		}
	}

	/**
	 * When true, members come from getAccessedMethods and getAllFields; when false, only declared
	 * methods and fields are used.
	 */
	boolean supportSuper = true;

	public IReflectProperties(IReflectImpl<C, M, F> reflect)
	{
		super();
		this.reflect = reflect;
	}

	public IReflectProperties<C, M, F> setReflectMethods(IReflectMethods<C, M, F> reflectMethods)
	{
		this.reflectMethods = reflectMethods;
		return this;
	}

	public IReflectProperties<C, M, F> setSupportStatic(boolean supportStatic)
	{
		this.supportStatic = supportStatic;
		return this;
	}

	public IReflectProperties<C, M, F> setSupportSuper(boolean supportSuper)
	{
		this.supportSuper = supportSuper;
		return this;
	}

	public IList<PropertyInfo<C, M, F>> getProperties(C clazz)
	{
		IList<M> methods;
		IList<F> fields;

		if (supportSuper)
		{
			// Constructors are removed before classification because they can never be properties.
			methods = reflect.getAccessedMethods(clazz).filteredList(m -> !reflect.isMethodConstructor(m));
			fields = reflect.getAllFields(clazz);
		}
		else
		{
			methods = reflect.getDeclaredMethods(clazz).filteredList(m -> !reflect.isMethodConstructor(m));
			fields = reflect.getDeclaredFields(clazz);
		}
		if (!supportStatic)
		{
			// Static members are removed from the lists chosen above. The static flag is still
			// recorded per property, which matters only when supportStatic is true.
			methods.removeIf(m -> reflect.isMethodStatic(m));
			fields.removeIf(f -> reflect.isFieldStatic(f));
		}

		return getProperties(methods, fields);
	}

	public IList<PropertyInfo<C, M, F>> getProperties(IList<M> methods, IList<F> fields)
	{
		// Created lazily with default options, so getClass is not treated as a getter and setters
		// must return void.
		if (reflectMethods == null)
			reflectMethods = new IReflectMethods<C, M, F>(reflect);

		// The list is indexed by PropertyInfo::getName, so getByKey1 finds an entry by property
		// name.
		Key1List<PropertyInfo<C, M, F>, String> properties = new Key1List.Builder<PropertyInfo<C, M, F>, String>().withKey1Map(
				PropertyInfo::getName).build();

		if (fields != null)
		{
			for (int i = 0; i < fields.size(); i++)
			{
				F field = fields.get(i);
				String propName = reflect.getFieldName(field);
				if (propName != null)
				{
					C type = reflect.getFieldType(field).getClassObject();
					boolean staticType = reflect.isFieldStatic(field);
					// A later field with an already seen name is attached only if its type and
					// static flag match and no field is set yet; otherwise it is ignored.
					PropertyInfo<C, M, F> property = properties.getByKey1(propName);
					if (property == null)
					{
						// Property not yet defined -> add field
						property = new PropertyInfo<C, M, F>(propName);
						property.setType(type);
						property.setStaticType(staticType);
						property.setField(field);
						properties.add(property);
					}
					else
					{
						if (type == property.getType() && staticType == property.getStaticType() && property.getField() == null)
						{
							// Field not yet set -> set field
							property.setField(field);
						}
					}
				}
			}
		}

		if (methods != null)
		{
			for (int i = 0; i < methods.size(); i++)
			{
				M method = methods.get(i);
				reflectMethods.setMethod(method);
				String propName = reflectMethods.getGetterProperty();
				if (propName != null)
				{
					C type = reflect.getMethodReturnType(method).getClassObject();
					boolean staticType = reflect.isMethodStatic(method);
					PropertyInfo<C, M, F> property = properties.getByKey1(propName);
					// A getter starts a fresh entry only when the existing one came from a field
					// whose type or static flag differs. putByKey1 then stores the getter-only
					// entry in its place. Example: field int count plus long getCount() leaves a
					// property with only the getter.
					if (property == null || (property.field != null && (type != property.getType() || staticType != property.getStaticType())))
					{
						// Property not yet defined or not matching the field -> add getter
						property = new PropertyInfo<C, M, F>(propName);
						property.setType(type);
						property.setStaticType(staticType);
						property.setGetterMethod(method);
						properties.putByKey1(property);
					}
					else
					{
						// Type is not compared on this path, so the getter joins any entry made by
						// a matching field or by an earlier getter.
						if (property.getGetterMethod() == null)
						{
							// Getter does not yet exist -> set getter
							property.setGetterMethod(method);
						}
						else
						{
							// Prefer "getXxx" over "isXxx"
							String oldName = reflect.getMethodName(property.getterMethod);
							String name = reflect.getMethodName(method);
							// When both isXxx and getXxx exist, getXxx is kept whatever order they
							// arrive in; an isXxx seen after getXxx is ignored.
							if (name.startsWith("get") && oldName.startsWith("is"))
							{
								// Using new name
								property.setGetterMethod(method);
								properties.putByKey1(property);
							}
						}
					}
				}
			}
		}

		if (methods != null)
		{
			for (int i = 0; i < methods.size(); i++)
			{
				M method = methods.get(i);
				reflectMethods.setMethod(method);
				String propName = reflectMethods.getSetterProperty();
				if (propName != null)
				{
					// getSetterProperty accepts only methods with exactly one parameter, so index
					// 0 is the setter's value type.
					C type = reflect.getMethodParameterTypes(method).getClassObjectArray()[0];
					boolean staticType = reflect.isMethodStatic(method);
					PropertyInfo<C, M, F> property = properties.getByKey1(propName);
					// Setters run last, so they create an entry only when no field or getter
					// produced that name.
					if (property == null)
					{
						// Property not yet defined -> add setter
						property = new PropertyInfo<C, M, F>(propName);
						property.setType(type);
						property.setStaticType(staticType);
						property.setSetterMethod(method);
						properties.add(property);
					}
					else
					{
						// A setter whose parameter type differs from the property type, such as
						// setCount(long) against int getCount(), is dropped. So is any setter
						// after the first.
						if (type == property.getType() && staticType == property.getStaticType() && property.getSetterMethod() == null)
						{
							// Setter does not yet exist -> set setter
							property.setSetterMethod(method);
						}
					}
				}
			}
		}

		// Entries may hold any combination of field, getter and setter; a getter-only or
		// setter-only property is kept.
		return properties;
	}
}
