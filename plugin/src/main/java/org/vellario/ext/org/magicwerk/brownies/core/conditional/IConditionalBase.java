package org.vellario.ext.org.magicwerk.brownies.core.conditional;

/**
 * Part of a conditional: a clause or a whole conditional, which tests whether it applies to a
 * value and then computes the result for it.
 *
 * @param <T> type of value
 * @param <U> type of additional argument
 * @param <R> type of result
 */
public interface IConditionalBase<T, U, R> {

	/** @return true if this applies to the value */
	boolean canApply(T val);

	/**
	 * Computes the result for a value to which this applies.
	 *
	 * @param val value
	 * @param arg additional argument
	 * @return result
	 */
	R doApply(T val, U arg);
}
