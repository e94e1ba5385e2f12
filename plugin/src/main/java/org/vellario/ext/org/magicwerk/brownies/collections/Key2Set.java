package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Set;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;

/**
 * Set whose elements are indexed by two keys: an element equal to a contained one is not added.
 * With a primary key no two elements have the same key (adding one throws {@link DuplicateKeyException}).<br>
 * A subclass configures itself in its constructor by <code>getBuilder().with...().build()</code>
 * and can check added elements by overriding {@link #doAdd}.
 */
public class Key2Set<E, K1, K2> extends KeyCollection<E> {

	/**
	 * Builder for a {@link Key2Set}.
	 */
	public static class Builder<E, K1, K2> {
		final Params params = new Params();
		/** Set configured by build(), null to create a new one */
		final Key2Set<E, K1, K2> target;

		public Builder() {
			this(null);
		}

		Builder(Key2Set<E, K1, K2> target) {
			this.target = target;
			params.set = true;
		}

		public Builder<E, K1, K2> withKey1Map(Function<? super E, K1> mapper) {
			params.withKey(1, mapper, false);
			return this;
		}

		public Builder<E, K1, K2> withPrimaryKey1Map(Function<? super E, K1> mapper) {
			params.withKey(1, mapper, true);
			return this;
		}

		public Builder<E, K1, K2> withKey2Map(Function<? super E, K2> mapper) {
			params.withKey(2, mapper, false);
			return this;
		}

		public Builder<E, K1, K2> withPrimaryKey2Map(Function<? super E, K2> mapper) {
			params.withKey(2, mapper, true);
			return this;
		}

		public Key2Set<E, K1, K2> build() {
			return params.build((target != null) ? target : new Key2Set<>());
		}
	}

	/** Creates a set without keys */
	public Key2Set() {
		set = true;
		keyMaps[0] = new KeyMap<>(Function.identity(), false);
	}

	/** @return builder whose build() configures this set */
	protected Builder<E, K1, K2> getBuilder() {
		return new Builder<>(this);
	}

	/** @return element with the key, null if there is none */
	public E getByKey1(K1 key) {
		return getByKey(1, key);
	}

	/** @return keys 1 of the elements, each once, in order of first addition */
	public IList<K1> getAllKeys1() {
		return getAllKeys(1);
	}

	/** @return all elements with the key, as set with the same keys */
	public Key2Set<E, K1, K2> getAllByKey2(K2 key) {
		Key2Set<E, K1, K2> set = cropTo(new Key2Set<>());
		set.addAll(getAllByKey(2, key));
		return set;
	}

	public Set<K2> getDistinctKeys2() {
		return getDistinctKeys(2);
	}
}
