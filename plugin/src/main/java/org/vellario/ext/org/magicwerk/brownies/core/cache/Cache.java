package org.vellario.ext.org.magicwerk.brownies.core.cache;

import java.util.function.Supplier;

/**
 * Value computed by a supplier on first access and kept until reset.
 * A value can also be set directly (null included); it then counts as computed.
 *
 * @param <T> type of value
 */
public class Cache<T> {

	Supplier<T> supplier;
	T data;
	boolean hasData;

	Cache(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	/**
	 * @param supplier supplier computing the value
	 * @return cache computing its value on first access
	 */
	public static <T> Cache<T> of(Supplier<T> supplier) {
		return new Cache<>(supplier);
	}

	/**
	 * @return value, computed by the supplier if there is none. The supplier may itself set the value.
	 */
	public T get() {
		if (!hasData) {
			T value = supplier.get();
			set(value);
		}
		return data;
	}

	/**
	 * @return value, null if there is none (it is not computed)
	 */
	public T getIfExists() {
		return hasData ? data : null;
	}

	/**
	 * @return true if there is a value (computed or set), even if it is null
	 */
	public boolean hasData() {
		return hasData;
	}

	public void set(T data) {
		this.data = data;
		this.hasData = true;
	}

	/**
	 * Drop the value, so the next access computes it again.
	 */
	public void reset() {
		this.data = null;
		this.hasData = false;
	}

}
