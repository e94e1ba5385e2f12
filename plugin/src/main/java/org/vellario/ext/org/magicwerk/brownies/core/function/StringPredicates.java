package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Predicate;

/**
 * Common predicates for strings.
 */
public class StringPredicates {

	/** Returns a predicate which is true for strings which are neither null nor empty. */
	public static Predicate<String> isNonEmpty() {
		return s -> s != null && !s.isEmpty();
	}
}
