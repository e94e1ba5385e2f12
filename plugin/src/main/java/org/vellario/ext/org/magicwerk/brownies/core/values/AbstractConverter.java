package org.vellario.ext.org.magicwerk.brownies.core.values;

import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.PropertyClass;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;

/**
 * Converts objects into a store holding their properties and back.
 * Subclasses define the store: how it is created and how properties are put into and read from it.
 *
 * @param <S> class of store
 * @param <E> class of objects
 */
public abstract class AbstractConverter<S, E> {

	/** Class of objects, if null the class of the object to convert is used */
	PropertyClass<E> propClass;

	public AbstractConverter() {
	}

	public AbstractConverter(Class<E> clazz) {
		this(new PropertyClass<>(clazz));
	}

	public AbstractConverter(PropertyClass<E> propClass) {
		this.propClass = propClass;
	}

	/** Creates an empty store for an object of the class */
	public abstract S createStore(PropertyClass<E> propClass);

	/** Returns the property as read from the store, null if it is missing */
	public abstract Object getProperty(S store, String name);

	/** Puts the property value into the store */
	public abstract void putProperty(S store, String name, Type<Object> type, Object val);

	/**
	 * Converts object into a store holding its properties.
	 *
	 * @param obj	object to convert
	 * @return		store
	 */
	@SuppressWarnings("unchecked")
	public S convert(E obj) {
		PropertyClass<E> pc = (propClass != null) ? propClass : new PropertyClass<>((Class<E>) obj.getClass());
		S store = createStore(pc);
		for (Property<?> p : pc.getProperties()) {
			putProperty(store, p.getName(), (Type<Object>) p.getType(), p.getObject(obj));
		}
		return store;
	}

	/**
	 * Creates object of the converter's class with the properties read from the store.
	 * Properties missing in the store keep their initial value.
	 *
	 * @param store	store
	 * @return		created object
	 */
	public E unconvert(S store) {
		E obj = propClass.newInstance();
		for (Property<?> p : propClass.getProperties()) {
			Object val = getProperty(store, p.getName());
			if (val != null) {
				if (val instanceof String) {
					val = p.getType().getConverter().parse((String) val);
				}
				p.setObject(obj, val);
			}
		}
		return obj;
	}
}
