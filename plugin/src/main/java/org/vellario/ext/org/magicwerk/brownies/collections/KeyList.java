package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.function.Function;

/**
 * List which can index its elements for fast contains and indexOf. Duplicates and nulls are allowed.
 */
public class KeyList<E> extends KeyCollection<E> {

	/**
	 * Builder for a {@link KeyList}.
	 */
	public static class Builder<E> {
		final Params params = new Params();

		/** Index the elements, so contains and indexOf are fast */
		public Builder<E> withElemSet() {
			params.withKey(0, Function.identity(), false);
			return this;
		}

		public KeyList<E> build() {
			return params.build(new KeyList<>());
		}
	}
}
