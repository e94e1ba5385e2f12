package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;

/**
 * List whose elements are indexed by one key. With a primary key no two elements have the same key
 * (adding one throws {@link DuplicateKeyException}).
 */
public class Key1List<E, K> extends KeyCollection<E> {

	/**
	 * Builder for a {@link Key1List}.
	 */
	public static class Builder<E, K> {
		final Params params = new Params();

		public Builder<E, K> withKey1Map(Function<? super E, K> mapper) {
			params.withKey(1, mapper, false);
			return this;
		}

		public Builder<E, K> withPrimaryKey1Map(Function<? super E, K> mapper) {
			params.withKey(1, mapper, true);
			return this;
		}

		/** Elements the list is filled with when built */
		public Builder<E, K> withContent(Collection<? extends E> content) {
			params.content = content;
			return this;
		}

		public Key1List<E, K> build() {
			return params.build(new Key1List<>());
		}
	}

	/** @return empty list with the same keys */
	public Key1List<E, K> crop() {
		return cropTo(new Key1List<>());
	}

	/** @return first element with the key, null if there is none */
	public E getByKey1(K key) {
		return getByKey(1, key);
	}

	/** @return all elements with the key */
	public IList<E> getAllByKey1(K key) {
		return getAllByKey(1, key);
	}

	/** @return keys of the elements, each once, in order of first addition */
	public IList<K> getAllKeys1() {
		return getAllKeys(1);
	}

	public Set<K> getDistinctKeys1() {
		return getDistinctKeys(1);
	}

	/** Removes all elements with the key and returns them */
	public IList<E> removeAllByKey1(K key) {
		return removeAllByKey(1, key);
	}

	/**
	 * Replaces the element with the same key 1 by elem or adds elem if there is none.
	 * @return replaced element or null
	 */
	public E putByKey1(E elem) {
		return putByKey(1, elem);
	}

	/** Same as {@link #putByKey1} */
	public E put(E elem) {
		return putByKey1(elem);
	}

	/**
	 * Adds the element unless an element with the same key 1 is contained.
	 * @return true if it has been added
	 */
	public boolean addIf(E elem) {
		return addIfKeyAbsent(1, elem);
	}
}
