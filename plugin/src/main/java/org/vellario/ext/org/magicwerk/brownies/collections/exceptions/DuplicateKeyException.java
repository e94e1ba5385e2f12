package org.vellario.ext.org.magicwerk.brownies.collections.exceptions;

/**
 * Thrown if an element is added to a keyed collection whose primary key already holds an element with the same key.
 */
public class DuplicateKeyException extends IllegalArgumentException {

	/**
	 * @param key duplicate key (or the element which could not be added)
	 */
	public DuplicateKeyException(Object key) {
		super("Duplicate key: " + key);
	}
}
