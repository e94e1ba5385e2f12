package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Property of a bean, read and written through its getter and setter.
 *
 * @param <T> type of property values
 */
public class Property<T> {

	private final String name;
	private final Type<T> type;
	private final Method getter;
	private final Method setter;

	/**
	 * @param name name
	 * @param type type
	 * @param getter getter
	 * @param setter setter, null for a read-only property
	 */
	public Property(String name, Type<T> type, Method getter, Method setter) {
		this.name = name;
		this.type = type;
		this.getter = getter;
		this.setter = setter;
	}

	public String getName() {
		return name;
	}

	public Type<T> getType() {
		return type;
	}

	public boolean canWrite() {
		return setter != null;
	}

	/**
	 * Read property value of bean.
	 *
	 * @param bean bean
	 * @return value
	 */
	@SuppressWarnings("unchecked")
	public T getObject(Object bean) {
		return (T) invoke(getter, bean);
	}

	/**
	 * Write property value of bean.
	 *
	 * @param bean bean
	 * @param value value
	 */
	public void setObject(Object bean, T value) {
		if (setter == null) {
			throw new IllegalArgumentException("Property is read-only: " + name);
		}
		invoke(setter, bean, value);
	}

	static Object invoke(Method method, Object bean, Object... args) {
		try {
			return method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString() {
		return name + ": " + type;
	}
}
