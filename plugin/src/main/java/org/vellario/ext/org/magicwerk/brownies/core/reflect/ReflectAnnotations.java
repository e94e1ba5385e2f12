package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Objects;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClass;

/**
 * Annotations independent of the source they are read from (Java reflection, bytecode, analyzer model).<br>
 * An {@link AnnotationSet} holds the annotations of an element, an {@link AnnotationVal} is one annotation with its
 * type and its {@link AnnotationParameter}s. A parameter value is a String, a boxed primitive, a class or enum
 * value, an array of such values or an {@link AnnotationVal} for a nested annotation.
 */
public class ReflectAnnotations {

	/**
	 * Annotations of an element, keyed by the class name of the annotation type.
	 */
	public interface AnnotationSet {
		Key1List<AnnotationVal, String> getAnnotations();
	}

	/**
	 * Annotation with its type and parameters, the parameters are keyed by name.
	 */
	public interface AnnotationVal {
		IReferencedClass<?> getType();

		Key1List<AnnotationParameter, String> getParameters();
	}

	/**
	 * Parameter of an annotation with its name, type and value.
	 */
	public interface AnnotationParameter {
		String getName();

		IReferencedClass<?> getType();

		Object getValue();
	}

	/**
	 * Implementation of {@link AnnotationSet} holding annotations of type V.
	 */
	public static class IAnnotationSet<R extends IReferencedClass<?>, V extends AnnotationVal> implements AnnotationSet {
		Key1List<V, String> annotations = new Key1List.Builder<V, String>().withKey1Map(a -> a.getType().getClassName()).build();

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Key1List<AnnotationVal, String> getAnnotations() {
			return (Key1List) annotations;
		}

		public Key1List<V, String> getAnnotationsTyped() {
			return annotations;
		}

		@Override
		public String toString() {
			return String.join(" ", annotations.map(Object::toString));
		}
	}

	/**
	 * Implementation of {@link AnnotationVal} holding parameters of type P.
	 */
	public static class IAnnotationVal<R extends IReferencedClass<?>, P extends AnnotationParameter> implements AnnotationVal {
		R type;
		Key1List<P, String> parameters = new Key1List.Builder<P, String>().withKey1Map(AnnotationParameter::getName).build();

		public IAnnotationVal(R type) {
			this.type = type;
		}

		@Override
		public R getType() {
			return type;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Key1List<AnnotationParameter, String> getParameters() {
			return (Key1List) parameters;
		}

		public Key1List<P, String> getParametersTyped() {
			return parameters;
		}

		/**
		 * @return annotation in source format, e.g. "@a.Anno(value=1)"
		 */
		@Override
		public String toString() {
			return "@" + type.getClassName() + "(" + String.join(", ", parameters.map(Object::toString)) + ")";
		}
	}

	/**
	 * Implementation of {@link AnnotationParameter}.
	 */
	public static class IAnnotationParameter<R extends IReferencedClass<?>> implements AnnotationParameter {
		String name;
		R type;
		Object value;

		public IAnnotationParameter(String name, R type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public R getType() {
			return type;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}
	}

	/**
	 * Annotation set read from annotation objects by Java reflection, see {@link AnnotationTools#getAnnotations}.
	 */
	public static class AnnotationSetClass extends
			IAnnotationSet<IReferencedClass<Class<?>>, IAnnotationVal<IReferencedClass<Class<?>>, IAnnotationParameter<IReferencedClass<Class<?>>>>> {
	}

	/**
	 * Iteration over annotations which creates the set holding them.
	 */
	public abstract static class AnnotationsIterator {
		public abstract AnnotationSet beginAnnotationSet();
	}

	/**
	 * Resolves the class object of class values of annotation parameters.
	 */
	public abstract static class GetReferencedAnnotations<C> {
		/**
		 * @param type type of annotation parameter
		 * @param value value of annotation parameter
		 * @return class object referenced by value, null if the parameter is not of type class
		 */
		public abstract C getAnnotationClass(IReflection.IClassRefType<?> type, Object value);
	}

	/**
	 * Return the annotations given as objects as list. Repeated annotations, which the compiler stores in their
	 * container annotation, are returned as single annotations.
	 */
	public static IList<Annotation> getRepeatedAnnotations(Object[] annotations) {
		IList<Annotation> list = GapList.create();
		for (Object obj : annotations) {
			Annotation an = (Annotation) obj;
			Annotation[] repeated = getContainedAnnotations(an);
			if (repeated != null) {
				list.addAll(GapList.create(repeated));
			} else {
				list.add(an);
			}
		}
		return list;
	}

	/**
	 * Return the annotations held by a container of repeatable annotations, null if it is no container.
	 */
	static Annotation[] getContainedAnnotations(Annotation an) {
		try {
			Method m = an.annotationType().getMethod("value");
			Class<?> type = m.getReturnType().getComponentType();
			if (type != null && type.isAnnotation()) {
				Repeatable r = type.getAnnotation(Repeatable.class);
				if (r != null && r.value() == an.annotationType()) {
					m.setAccessible(true);
					return (Annotation[]) m.invoke(an);
				}
			}
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return true if the element is annotated with the annotation class and its value() is equal to value.
	 */
	public static boolean hasAnnotatedValue(AnnotatedElement elem, Class<? extends Annotation> annotationClass, String value) {
		Annotation an = elem.getAnnotation(annotationClass);
		if (an == null) {
			return false;
		}
		try {
			Method m = annotationClass.getMethod("value");
			return Objects.equals(m.invoke(an), value);
		} catch (NoSuchMethodException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}
}
