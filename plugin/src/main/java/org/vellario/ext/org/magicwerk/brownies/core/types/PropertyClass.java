package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Bean class with its properties: those with both a getter and a setter.
 *
 * @param <E> bean class
 */
public class PropertyClass<E> {

	Class<E> classType;
	List<Property<?>> properties = new ArrayList<>();

	public PropertyClass(Class<E> classType) {
		this.classType = classType;
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(classType).getPropertyDescriptors()) {
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
					properties.add(new Property<>(pd));
				}
			}
		} catch (IntrospectionException e) {
			throw new WrapperException(e);
		}
	}

	public Class<E> getClassType() {
		return classType;
	}

	public List<Property<?>> getProperties() {
		return properties;
	}

	/**
	 * Creates a new instance of the class using its no-argument constructor.
	 */
	public E newInstance() {
		try {
			Constructor<E> ctor = classType.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}
}
