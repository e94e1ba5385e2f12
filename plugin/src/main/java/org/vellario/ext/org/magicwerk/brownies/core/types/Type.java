package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.Comparator;

import org.vellario.ext.org.apache.commons.lang3.ClassUtils;
import org.vellario.ext.org.magicwerk.brownies.core.function.IConverter;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;

/**
 * Type information of values: their class, whether they may be null, how they are converted from and to
 * strings and how they are ordered.
 *
 * @param <T> type of values
 */
public class Type<T> {

	private final Class<T> classType;
	private final IConverter<T> converter;

	/**
	 * Create type for class. The converter formats values with toString() and parses them with the static method
	 * valueOf(String) of the object class; enums and arrays of enums use the enum texts.
	 *
	 * @param classType class, may be primitive
	 */
	public Type(Class<T> classType) {
		this.classType = classType;
		this.converter = new DefaultConverter();
	}

	/**
	 * Create type with specified converter.
	 *
	 * @param classType class
	 * @param converter converter
	 */
	public Type(Class<T> classType, IConverter<T> converter) {
		this.classType = classType;
		this.converter = converter;
	}

	/**
	 * Return type for class: {@link TimeType} for ZonedDateTime, else a type with the default converter.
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
		return classType;
	}

	/**
	 * @return class of values as objects, e.g. Boolean for boolean
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getObjectType() {
		return (Class<T>) ClassUtils.primitiveToWrapper(classType);
	}

	/**
	 * @return true if values may be null, i.e. for all but primitive types
	 */
	public boolean isNullable() {
		return !classType.isPrimitive();
	}

	public IConverter<T> getConverter() {
		return converter;
	}

	/**
	 * Format value, null gives "".
	 *
	 * @param value value
	 * @return formatted value
	 */
	public String format(T value) {
		return (value == null) ? "" : converter.format(value);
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
		return getClass().getSimpleName() + "<" + classType.getSimpleName() + ">";
	}

	class DefaultConverter implements IConverter<T> {

		@Override
		public String format(T value) {
			if (value != null && value.getClass().isArray()) {
				String[] texts = new String[Array.getLength(value)];
				for (int i = 0; i < texts.length; i++) {
					texts[i] = String.valueOf(Array.get(value, i));
				}
				return MultiEnumHelper.join(texts);
			}
			return (value == null) ? "" : value.toString();
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public T parse(String str) {
			Class<T> cls = getObjectType();
			if (cls == String.class) {
				return (T) str;
			}
			if (str.trim().isEmpty()) {
				if (!isNullable()) {
					throw new IllegalArgumentException("Value required");
				}
				return null;
			}
			str = str.trim();
			if (cls.isEnum()) {
				return (T) Enum.valueOf((Class) cls, str);
			} else if (MultiEnumHelper.isMultiEnumClass(cls)) {
				String[] texts = MultiEnumHelper.split(str);
				Object values = Array.newInstance(cls.getComponentType(), texts.length);
				for (int i = 0; i < texts.length; i++) {
					Array.set(values, i, Enum.valueOf((Class) cls.getComponentType(), texts[i]));
				}
				return (T) values;
			} else if (cls == Boolean.class) {
				if (!str.equals("true") && !str.equals("false")) {
					throw new IllegalArgumentException("Invalid boolean: " + str);
				}
				return (T) Boolean.valueOf(str);
			}
			Method valueOf;
			try {
				valueOf = cls.getMethod("valueOf", String.class);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("Cannot parse " + cls.getSimpleName());
			}
			try {
				return (T) valueOf.invoke(null, str);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid " + cls.getSimpleName() + ": " + str);
			}
		}
	}
}
