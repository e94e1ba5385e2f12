package org.vellario.ext.org.magicwerk.brownies.core.collections;

/**
 * Sequence of elements accessed by index.
 */
public interface IListable<E> {

	int size();

	E get(int index);
}
