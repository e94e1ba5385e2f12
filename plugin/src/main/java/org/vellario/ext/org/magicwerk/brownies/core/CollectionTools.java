package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Functions for collections.
 */
public class CollectionTools {

	/**
	 * Returns the index of the first element matching the predicate, -1 if there is none.
	 */
	public static <E> int indexOfIf(List<E> list, Predicate<? super E> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Result of {@link CollectionTools#compareSets}. */
	public enum SetCompare {
		/** Both sets have the same elements. */
		EQUAL,
		/** The first set is a proper subset of the second. */
		SUBSET,
		/** The first set is a proper superset of the second. */
		SUPERSET,
		/** The sets have common elements, but none contains the other. */
		OVERLAP,
		/** The sets have no common elements. */
		DISJOINT
	}

	/**
	 * Compares the elements of two sets.
	 */
	public static <E> SetCompare compareSets(Set<E> set1, Set<E> set2) {
		boolean all1In2 = set2.containsAll(set1);
		boolean all2In1 = set1.containsAll(set2);
		if (all1In2 && all2In1) {
			return SetCompare.EQUAL;
		} else if (all1In2) {
			return SetCompare.SUBSET;
		} else if (all2In1) {
			return SetCompare.SUPERSET;
		} else if (Collections.disjoint(set1, set2)) {
			return SetCompare.DISJOINT;
		} else {
			return SetCompare.OVERLAP;
		}
	}

	/**
	 * @return elements of coll1 which are also in coll2, in the order of coll1
	 */
	public static <E> IList<E> intersect(Collection<E> coll1, Collection<E> coll2) {
		Set<E> set2 = new HashSet<>(coll2);
		IList<E> list = GapList.create();
		for (E e : coll1) {
			if (set2.contains(e)) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * @return elements of coll1 which are not in coll2, in the order of coll1
	 */
	public static <E> IList<E> minus(Collection<E> coll1, Collection<E> coll2) {
		Set<E> set2 = new HashSet<>(coll2);
		IList<E> list = GapList.create();
		for (E e : coll1) {
			if (!set2.contains(e)) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * @return index of the first occurrence of sub as consecutive elements in list, -1 if there is none
	 */
	public static <T> int indexSubList(IList<T> list, IList<T> sub) {
		return Collections.indexOfSubList(list, sub);
	}

	/**
	 * Finds path in list: the elements of path must occur in list in the same order, though other
	 * elements may lie between them.
	 *
	 * @return copy of the part of list from the first to the last element of path, null if path does not occur in list
	 */
	public static <T> IList<T> getSubPath(IList<T> list, IList<T> path) {
		if (path.isEmpty()) {
			return null;
		}
		int start = list.indexOf(path.get(0));
		if (start == -1) {
			return null;
		}
		int pos = start;
		for (int i = 1; i < path.size(); i++) {
			int next = list.subList(pos + 1, list.size()).indexOf(path.get(i));
			if (next == -1) {
				return null;
			}
			pos += 1 + next;
		}
		return GapList.create(list.subList(start, pos + 1));
	}
}
