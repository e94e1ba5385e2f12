package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationSet;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationSetClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationVal;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;

/**
 * Helpers for annotations.
 */
public class AnnotationTools {

	/**
	 * Create annotation set of annotation objects. The parameters are the methods of the annotation types, their
	 * values are kept as returned, but nested annotations are converted to {@link AnnotationVal} and arrays to
	 * {@link Array} (as done for annotations read from bytecode).
	 */
	public static AnnotationSetClass getAnnotations(IList<Annotation> annotations) {
		AnnotationSetClass set = new AnnotationSetClass();
		for (Annotation an : annotations) {
			set.getAnnotationsTyped().add(getAnnotationVal(an));
		}
		return set;
	}

	static IAnnotationVal<IReferencedClass<Class<?>>, IAnnotationParameter<IReferencedClass<Class<?>>>> getAnnotationVal(Annotation an) {
		Class<? extends Annotation> type = an.annotationType();
		IAnnotationVal<IReferencedClass<Class<?>>, IAnnotationParameter<IReferencedClass<Class<?>>>> val = new IAnnotationVal<>(getRef(type));
		try {
			for (Method m : type.getDeclaredMethods()) {
				m.setAccessible(true);
				Object value = m.invoke(an);
				val.getParametersTyped().add(new IAnnotationParameter<>(m.getName(), getRef(m.getReturnType()), getValue(value)));
			}
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
		return val;
	}

	/**
	 * Convert nested annotations to {@link AnnotationVal} and arrays to {@link Array}.
	 */
	static Object getValue(Object value) {
		if (value instanceof Annotation) {
			return getAnnotationVal((Annotation) value);
		} else if (value.getClass().isArray()) {
			int len = java.lang.reflect.Array.getLength(value);
			Array<Object> array = new Array<>(len);
			for (int i = 0; i < len; i++) {
				array.set(i, getValue(java.lang.reflect.Array.get(value, i)));
			}
			return array;
		}
		return value;
	}

	static IReferencedClass<Class<?>> getRef(Class<?> clazz) {
		return new IReferencedClass<>(clazz, ReflectTools.getName(clazz));
	}

	/**
	 * Return true if the set (may be null) contains an annotation of the type with given class name.
	 */
	public static boolean isAnnotatedWith(AnnotationSet annotations, String name) {
		return isAnnotatedWith(annotations, n -> n.equals(name));
	}

	/**
	 * Return true if the set (may be null) contains an annotation of a type with one of the given class names.
	 */
	public static boolean isAnnotatedWithAny(AnnotationSet annotations, String... names) {
		return isAnnotatedWith(annotations, n -> Arrays.asList(names).contains(n));
	}

	/**
	 * Return true if the set (may be null) contains an annotation whose type class name matches the predicate.
	 */
	public static boolean isAnnotatedWith(AnnotationSet annotations, Predicate<String> namePredicate) {
		if (annotations == null) {
			return false;
		}
		for (AnnotationVal an : annotations.getAnnotations()) {
			if (namePredicate.test(an.getType().getClassName())) {
				return true;
			}
		}
		return false;
	}
}
