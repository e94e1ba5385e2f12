package org.vellario.ext.org.magicwerk.brownies.core.collections;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * List holding at most a maximum number of elements: adding to a full list removes the first element.
 */
public class MaxList<E> extends GapList<E> {

	final int maxSize;

	public MaxList(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public boolean add(E elem) {
		if (size() == maxSize) {
			removeFirst();
		}
		return super.add(elem);
	}
}
