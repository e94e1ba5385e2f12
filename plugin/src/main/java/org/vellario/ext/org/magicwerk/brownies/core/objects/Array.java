package org.vellario.ext.org.magicwerk.brownies.core.objects;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Array of fixed size holding objects of type E.
 */
public class Array<E> implements IArray<E> {

	final Object[] values;

	public Array(int size) {
		values = new Object[size];
	}

	@Override
	public int size() {
		return values.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		return (E) values[index];
	}

	public void set(int index, E value) {
		values[index] = value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<E> iterator() {
		return (Iterator<E>) Arrays.asList(values).iterator();
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
