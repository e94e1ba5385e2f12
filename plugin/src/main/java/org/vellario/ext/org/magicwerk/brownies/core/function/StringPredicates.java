package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Predicate;

/**
 * Predicates for strings.
 */
public class StringPredicates {

	/**
	 * Return predicate which accepts strings which are neither null nor empty.
	 *
	 * @return predicate
	 */
	public static Predicate<String> isNonEmpty() {
		return s -> s != null && !s.isEmpty();
	}
}
