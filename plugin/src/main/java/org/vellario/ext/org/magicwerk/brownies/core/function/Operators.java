package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.UnaryOperator;

/**
 * Common operators.
 */
public class Operators {

	/** Returns the operator which returns its argument. */
	public static <T> UnaryOperator<T> identity() {
		return t -> t;
	}
}
