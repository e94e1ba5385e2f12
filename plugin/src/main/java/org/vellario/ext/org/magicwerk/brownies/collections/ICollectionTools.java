package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Tools for collections, the results are {@link IList}s.
 */
public class ICollectionTools {

	/** @return new list with the elements matching the predicate */
	public static <E> IList<E> filter(Collection<E> coll, Predicate<? super E> predicate) {
		IList<E> list = new GapList<>();
		for (E e : coll) {
			if (predicate.test(e)) {
				list.add(e);
			}
		}
		return list;
	}

	/** @return new list with the elements mapped by the function, keeping the mapped values matching the predicate */
	public static <E, R> IList<R> mapFilter(Collection<E> coll, Function<? super E, ? extends R> mapper, Predicate<? super R> predicate) {
		IList<R> list = new GapList<>();
		for (E e : coll) {
			R r = mapper.apply(e);
			if (predicate.test(r)) {
				list.add(r);
			}
		}
		return list;
	}

	/** @return the only element of the collection, throws if it has not exactly one element */
	public static <E> E getSingle(Collection<E> coll) {
		CheckTools.check(coll.size() == 1, "Collection must contain exactly one element but has {}", coll.size());
		return coll.iterator().next();
	}
}
