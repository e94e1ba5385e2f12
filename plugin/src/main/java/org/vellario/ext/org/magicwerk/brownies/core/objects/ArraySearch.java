package org.vellario.ext.org.magicwerk.brownies.core.objects;

import java.util.Comparator;

import org.vellario.ext.org.magicwerk.brownies.core.collections.IListable;

/**
 * Searches in sorted sequences.
 */
public class ArraySearch {

	/**
	 * Searches key in the list sorted by the comparator.
	 * If several elements are equal to the key, the first of them is found.
	 *
	 * @return index of the key, or (-(insertion point) - 1) if the list does not contain it
	 */
	public static <E> int binarySearch(IListable<E> list, E key, Comparator<? super E> comparator) {
		int low = 0;
		int high = list.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (comparator.compare(list.get(mid), key) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		if (low < list.size() && comparator.compare(list.get(low), key) == 0) {
			return low;
		}
		return -low - 1;
	}
}
