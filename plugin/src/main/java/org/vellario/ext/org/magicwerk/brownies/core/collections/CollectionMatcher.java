package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Matches the elements of a second list to the elements of a first list.
 * Both are grouped by a key (e.g. a name), and in each group the match function picks the element of the first list.
 */
public class CollectionMatcher<A, B> {

	final List<A> as;
	final List<B> bs;
	Function<? super A, ?> groupA;
	Function<? super B, ?> groupB;
	BiPredicate<? super A, ? super B> match;
	boolean includeUnmatched;

	CollectionMatcher(List<A> as, List<B> bs) {
		this.as = as;
		this.bs = bs;
	}

	public static <A, B> CollectionMatcher<A, B> of(List<A> as, List<B> bs) {
		return new CollectionMatcher<>(as, bs);
	}

	/** Functions giving the group key of the elements of the first and the second list */
	public CollectionMatcher<A, B> setGroupFunctions(Function<? super A, ?> groupA, Function<? super B, ?> groupB) {
		this.groupA = groupA;
		this.groupB = groupB;
		return this;
	}

	/** Function telling whether an element of the first list matches one of the second list of the same group */
	public CollectionMatcher<A, B> setMatchFunction(BiPredicate<? super A, ? super B> match) {
		this.match = match;
		return this;
	}

	/** True to include the unmatched elements of the second list in the result, with value null */
	public CollectionMatcher<A, B> setIncludeUnmatched(boolean includeUnmatched) {
		this.includeUnmatched = includeUnmatched;
		return this;
	}

	/**
	 * @return each element of the second list, in list order, with the first matching element of the first list
	 */
	public Map<B, A> select() {
		Map<Object, List<A>> groups = new LinkedHashMap<>();
		for (A a : as) {
			groups.computeIfAbsent(key(groupA, a), k -> new java.util.ArrayList<>()).add(a);
		}
		Map<B, A> result = new LinkedHashMap<>();
		for (B b : bs) {
			A found = null;
			for (A a : groups.getOrDefault(key(groupB, b), List.of())) {
				if (match == null || match.test(a, b)) {
					found = a;
					break;
				}
			}
			if (found != null || includeUnmatched) {
				result.put(b, found);
			}
		}
		return result;
	}

	static <T> Object key(Function<? super T, ?> func, T elem) {
		return (func != null) ? func.apply(elem) : null;
	}
}
