package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Predicate;

/**
 * Common predicates.
 */
public class Predicates {

	/** Returns a predicate which is always true. */
	public static <T> Predicate<T> allow() {
		return t -> true;
	}

	/** Returns a predicate which is always false. */
	public static <T> Predicate<T> deny() {
		return t -> false;
	}
}
