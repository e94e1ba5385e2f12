package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;

/**
 * Set whose elements are indexed by one key: an element equal to a contained one is not added.
 * With a primary key no two elements have the same key (adding one throws {@link DuplicateKeyException}).
 */
public class Key1Set<E, K> extends KeyCollection<E> {

	/**
	 * Builder for a {@link Key1Set}.
	 */
	public static class Builder<E, K> {
		final Params params = new Params();

		{
			params.set = true;
		}

		public Builder<E, K> withPrimaryKey1Map(Function<? super E, K> mapper) {
			params.withKey(1, mapper, true);
			return this;
		}

		public Key1Set<E, K> build() {
			return params.build(new Key1Set<>());
		}
	}
}
