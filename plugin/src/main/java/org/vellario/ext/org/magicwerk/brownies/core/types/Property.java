package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.beans.PropertyDescriptor;

import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Property of a bean class, accessed through its getter and setter.
 *
 * @param <T> class of property values
 */
public class Property<T> {

	PropertyDescriptor desc;
	Type<T> type;

	/**
	 * @param desc descriptor of property with a getter; without setter the property is read-only
	 */
	@SuppressWarnings("unchecked")
	public Property(PropertyDescriptor desc) {
		this.desc = desc;
		// Beans need not be public classes
		desc.getReadMethod().setAccessible(true);
		if (desc.getWriteMethod() != null) {
			desc.getWriteMethod().setAccessible(true);
		}
		this.type = Type.forClass((Class<T>) desc.getPropertyType());
	}

	public String getName() {
		return desc.getName();
	}

	public Type<T> getType() {
		return type;
	}

	/**
	 * @return true if the property has a setter
	 */
	public boolean canWrite() {
		return desc.getWriteMethod() != null;
	}

	/**
	 * Returns the property value of the object.
	 */
	public Object getObject(Object obj) {
		try {
			return desc.getReadMethod().invoke(obj);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Sets the property value of the object.
	 */
	public void setObject(Object obj, Object val) {
		try {
			desc.getWriteMethod().invoke(obj, val);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	@Override
	public String toString() {
		return getName() + ": " + type;
	}
}
