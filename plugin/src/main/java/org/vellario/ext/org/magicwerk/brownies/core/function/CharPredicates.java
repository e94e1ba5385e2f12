package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Predicate;

/**
 * Common predicates for characters.
 */
public class CharPredicates {

	/** Returns a predicate which is true for each of the given characters. */
	public static Predicate<Character> oneOf(String chars) {
		return c -> c != null && chars.indexOf(c) != -1;
	}
}
