package org.vellario.ext.org.magicwerk.brownies.core.objects;

/**
 * Pair of two items of the same type, also accessible by index 0 and 1.
 */
public class Pair<E> implements IArray<E> {

	final E item0;
	final E item1;

	public Pair(E item0, E item1) {
		this.item0 = item0;
		this.item1 = item1;
	}

	public E getItem0() {
		return item0;
	}

	public E getItem1() {
		return item1;
	}

	@Override
	public int size() {
		return 2;
	}

	@Override
	public E get(int index) {
		switch (index) {
		case 0:
			return item0;
		case 1:
			return item1;
		default:
			throw new IndexOutOfBoundsException("Index " + index + " for size 2");
		}
	}

	@Override
	public java.util.Iterator<E> iterator() {
		return java.util.Arrays.asList(item0, item1).iterator();
	}
}
