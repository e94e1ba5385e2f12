package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.ZonedDateTime;
import java.util.Comparator;

import org.vellario.ext.org.apache.commons.lang3.ClassUtils;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.function.IConverter;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;

/**
 * Type of values: formats values as strings and parses them back, tells whether they may be null and how they are
 * ordered.
 * <p>
 * Values are formatted with toString() and parsed with the static valueOf(String) method of the
 * class (for primitive classes the one of the wrapper) or a constructor taking a string.
 * Arrays of enums (multi enums) are written as their enum texts separated by commas.
 * A type created with a converter formats and parses with it.
 *
 * @param <T> class of values
 */
public class Type<T> {

	/** Class of values, may be primitive */
	Class<T> objectType;
	/** Converter, null for the default conversion */
	IConverter<T> converter;

	public Type(Class<T> objectType) {
		this.objectType = objectType;
	}

	/**
	 * Create type with specified converter.
	 *
	 * @param objectType class of values
	 * @param converter converter
	 */
	public Type(Class<T> objectType, IConverter<T> converter) {
		this.objectType = objectType;
		this.converter = converter;
	}

	/**
	 * Return type for class: {@link TimeType} for ZonedDateTime, else a type with the default conversion.
	 *
	 * @param cls class
	 * @param <T> type of values
	 * @return type
	 */
	@SuppressWarnings("unchecked")
	public static <T> Type<T> forClass(Class<T> cls) {
		if (cls == ZonedDateTime.class) {
			return (Type<T>) new TimeType();
		}
		return new Type<>(cls);
	}

	/**
	 * @return declared class, primitive for primitive values
	 */
	public Class<T> getClassType() {
		return objectType;
	}

	/**
	 * @return class of values as objects, e.g. Boolean for boolean
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getObjectType() {
		return (Class<T>) ClassUtils.primitiveToWrapper(objectType);
	}

	/**
	 * @return true if values may be null, i.e. for all but primitive types
	 */
	public boolean isNullable() {
		return !objectType.isPrimitive();
	}

	/**
	 * Formats value as string.
	 *
	 * @param val	value
	 * @return		formatted value, null for null
	 */
	public String format(T val) {
		if (val == null) {
			return null;
		} else if (converter != null) {
			return converter.format(val);
		} else if (val.getClass().isArray()) {
			String[] texts = new String[Array.getLength(val)];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = String.valueOf(Array.get(val, i));
			}
			return MultiEnumHelper.join(texts);
		}
		return val.toString();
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
		} else if (converter != null) {
			return converter.parse(str);
		}
		Class<?> clazz = ClassUtils.primitiveToWrapper(objectType);
		if (clazz == String.class || clazz == Object.class) {
			return (T) str;
		} else if (clazz == Character.class) {
			return (T) Character.valueOf(str.charAt(0));
		} else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
			String[] texts = MultiEnumHelper.split(str);
			Object values = Array.newInstance(clazz.getComponentType(), texts.length);
			for (int i = 0; i < texts.length; i++) {
				Array.set(values, i, new Type<>(clazz.getComponentType()).parse(texts[i]));
			}
			return (T) values;
		}
		try {
			try {
				Method valueOf = clazz.getMethod("valueOf", String.class);
				if (Modifier.isStatic(valueOf.getModifiers())) {
					valueOf.setAccessible(true);
					return (T) valueOf.invoke(null, str);
				}
			} catch (NoSuchMethodException e) {
				// use constructor
			}
			Constructor<?> constructor = clazz.getConstructor(String.class);
			constructor.setAccessible(true);
			return (T) constructor.newInstance(str);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return converter for editing values as text: null is written as "" and "" is read as null. Text which is
	 * no valid value is rejected with an IllegalArgumentException.
	 *
	 * @return converter
	 */
	public IConverter<T> getConverter() {
		if (converter != null) {
			return converter;
		}
		return new IConverter<T>() {
			@Override
			public String format(T value) {
				return (value == null) ? "" : Type.this.format(value);
			}

			@Override
			public T parse(String str) {
				// A blank is a character's value
				String text = (getObjectType() == Character.class && str.trim().isEmpty()) ? str : str.trim();
				if (getObjectType() == String.class) {
					return Type.this.parse(str);
				} else if (text.isEmpty()) {
					if (!isNullable()) {
						throw new IllegalArgumentException("Value required");
					}
					return null;
				}
				try {
					return Type.this.parse(text);
				} catch (RuntimeException e) {
					throw new IllegalArgumentException("Invalid " + getObjectType().getSimpleName() + ": " + str);
				}
			}
		};
	}

	/**
	 * Return comparator which orders null first, then comparable values in their natural order and others by
	 * their formatted string.
	 *
	 * @return comparator
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Comparator<T> getComparator() {
		return Comparator.nullsFirst((v1, v2) -> {
			if (v1 instanceof Comparable) {
				return ((Comparable) v1).compareTo(v2);
			}
			return format(v1).compareTo(format(v2));
		});
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "<" + objectType.getSimpleName() + ">";
	}
}
