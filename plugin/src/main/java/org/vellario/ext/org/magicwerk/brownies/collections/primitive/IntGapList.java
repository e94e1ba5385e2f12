package org.vellario.ext.org.magicwerk.brownies.collections.primitive;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * List of int values, elements are added at the end and removed fast at the start.
 */
public class IntGapList {

	int[] values = new int[8];
	/** Index of the first element in values */
	int start;
	int size;

	public boolean isEmpty() {
		return size == 0;
	}

	public int get(int index) {
		return values[start + index];
	}

	public void add(int value) {
		if (start + size == values.length) {
			values = Arrays.copyOfRange(values, start, start + Math.max(8, size * 2));
			start = 0;
		}
		values[start + size] = value;
		size++;
	}

	/** Removes and returns the first value, throws {@link NoSuchElementException} if the list is empty */
	public int removeFirst() {
		if (size == 0) {
			throw new NoSuchElementException();
		}
		size--;
		return values[start++];
	}
}
