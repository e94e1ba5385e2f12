/*
 * Collects the readable bean properties of a class by JavaBeans introspection, stopping the walk
 * before Object so that getClass is not reported. Each qualifying descriptor is wrapped in a
 * Property, and the list is built once in the constructor and returned as is.
 */
package org.vellario.ext.org.magicwerk.brownies.core.values;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.types.Property;

/**
 * Record type of a bean class: its readable bean properties, ordered by name.
 */
public class ObjectRecordType {

	private final List<Property<?>> properties = new ArrayList<>();

	public ObjectRecordType(Class<?> cls) {
		// Object itself has no bean properties
		if (cls == Object.class) {
			return;
		}
		BeanInfo info;
		try {
			info = Introspector.getBeanInfo(cls, Object.class);
		} catch (IntrospectionException e) {
			// IntrospectionException is checked, so it is rethrown unchecked to keep the
			// constructor free of throws clauses.
			throw new IllegalArgumentException(e);
		}
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			// Write-only properties lack a read method, and indexed-only properties have a null
			// property type; both are skipped.
			if (pd.getReadMethod() != null && pd.getPropertyType() != null) {
				properties.add(new Property<>(pd));
			}
		}
	}

	public List<Property<?>> getProperties() {
		return properties;
	}
}
