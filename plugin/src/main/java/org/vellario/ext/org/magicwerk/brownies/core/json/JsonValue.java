package org.vellario.ext.org.magicwerk.brownies.core.json;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * A Json value: an object, an array or a primitive. toString returns the Json text.
 */
public abstract class JsonValue {

	/** @return copy of this value */
	public abstract JsonValue copy();

	/**
	 * @return value of the same kind without content (a primitive has no parts, so it is copied)
	 */
	public JsonValue crop() {
		return copy();
	}

	/** @return this value */
	@SuppressWarnings("unchecked")
	public <T> T get() {
		return (T) this;
	}

	/**
	 * @return this value, which must be of the specified class
	 */
	public <T> T get(Class<T> clazz) {
		if (!clazz.isInstance(this)) {
			throw CheckTools.error("Expected class {}, found {}", clazz, getClass());
		}
		return clazz.cast(this);
	}
}
