package org.vellario.ext.org.magicwerk.brownies.core.objects;

/**
 * Two items of the same type.
 */
public class Pair<T> {

	final T item0;
	final T item1;

	public Pair(T item0, T item1) {
		this.item0 = item0;
		this.item1 = item1;
	}

	public T getItem0() {
		return item0;
	}

	public T getItem1() {
		return item1;
	}

	/** @return item with index 0 or 1 */
	public T get(int index) {
		if (index == 0) {
			return item0;
		} else if (index == 1) {
			return item1;
		}
		throw new IndexOutOfBoundsException(index);
	}

	/** @return number of items, always 2 */
	public int size() {
		return 2;
	}
}
