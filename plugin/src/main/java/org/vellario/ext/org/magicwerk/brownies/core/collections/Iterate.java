/*
 * Wraps an array or an iterable so either can be looped over the same way; each call to iterator
 * asks the wrapped iterable for a fresh iterator.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Iterable over the elements of an array or of another iterable.
 */
public class Iterate<E> implements Iterable<E> {

	final Iterable<? extends E> iterable;

	Iterate(Iterable<? extends E> iterable) {
		this.iterable = iterable;
	}

	@SafeVarargs
	public static <E> Iterate<E> of(E... elems) {
		return new Iterate<>(Arrays.asList(elems));
	}

	public static <E> Iterate<E> of(Iterable<? extends E> elems) {
		return new Iterate<>(elems);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<E> iterator() {
		// The unchecked cast holds because an iterator over a subtype of E only yields values that
		// are E.
		return (Iterator<E>) iterable.iterator();
	}
}
