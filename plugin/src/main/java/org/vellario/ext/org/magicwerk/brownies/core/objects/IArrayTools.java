package org.vellario.ext.org.magicwerk.brownies.core.objects;

import java.util.Comparator;

import org.vellario.ext.org.magicwerk.brownies.core.collections.IListable;

/**
 * Tools for array-like sequences.
 */
public class IArrayTools {

	/** See {@link ArraySearch#binarySearch} */
	public static <E> int binarySearch(IListable<E> list, E key, Comparator<? super E> comparator) {
		return ArraySearch.binarySearch(list, key, comparator);
	}
}
