package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.exceptions.DuplicateKeyException;

/**
 * List whose elements are indexed by two keys. With a primary key no two elements have the same key
 * (adding one throws {@link DuplicateKeyException}).
 */
public class Key2List<E, K1, K2> extends Key1List<E, K1> {

	/**
	 * Builder for a {@link Key2List}.
	 */
	public static class Builder<E, K1, K2> {
		final Params params = new Params();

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

		public Key2List<E, K1, K2> build() {
			return params.build(new Key2List<>());
		}
	}

	@Override
	public Key2List<E, K1, K2> crop() {
		return cropTo(new Key2List<>());
	}

	/** @return all elements with the key */
	public IList<E> getAllByKey2(K2 key) {
		return getAllByKey(2, key);
	}
}
