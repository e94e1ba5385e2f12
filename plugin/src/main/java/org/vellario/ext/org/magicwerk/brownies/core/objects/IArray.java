package org.vellario.ext.org.magicwerk.brownies.core.objects;

/**
 * Read access to an array of fixed size.
 */
public interface IArray<E> extends Iterable<E> {

	int size();

	E get(int index);
}
