package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.vellario.ext.org.apache.commons.lang3.ClassUtils;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Type of values: formats values as strings and parses them back.
 * <p>
 * Values are formatted with toString() and parsed with the static valueOf(String) method of the
 * class (for primitive classes the one of the wrapper) or a constructor taking a string.
 *
 * @param <T> class of values
 */
public class Type<T> {

	/** Class of values */
	Class<T> objectType;

	public Type(Class<T> objectType) {
		this.objectType = objectType;
	}

	/**
	 * Formats value as string.
	 *
	 * @param val	value
	 * @return		formatted value, null for null
	 */
	public String format(T val) {
		return (val == null) ? null : val.toString();
	}

	/**
	 * Parses string as value.
	 *
	 * @param str	string
	 * @return		parsed value, null for null
	 */
	@SuppressWarnings("unchecked")
	public T parse(String str) {
		if (str == null) {
			return null;
		}
		Class<?> clazz = ClassUtils.primitiveToWrapper(objectType);
		if (clazz == String.class || clazz == Object.class) {
			return (T) str;
		} else if (clazz == Character.class) {
			return (T) Character.valueOf(str.charAt(0));
		}
		try {
			try {
				Method valueOf = clazz.getMethod("valueOf", String.class);
				if (Modifier.isStatic(valueOf.getModifiers())) {
					return (T) valueOf.invoke(null, str);
				}
			} catch (NoSuchMethodException e) {
				// use constructor
			}
			return (T) clazz.getConstructor(String.class).newInstance(str);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}
}
