/*
 * Builds an ordered rule list that rewrites a value: each add appends a clause, and apply hands
 * the value to the first clause whose predicate accepts it. That clause's operator then gives the
 * result.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Ordered list of clauses mapping a value to a value of the same type. A value to which no clause
 * applies is returned unchanged.
 */
public class ConditionalOperator<T> extends ConditionalBase<T, T, T> implements IConditionalOperator<T> {

	public static class ConditionalOperatorClause<T> extends ConditionalBaseClause<T, T, T> implements IConditionalOperator<T> {

		UnaryOperator<T> operator;

		public ConditionalOperatorClause(Predicate<T> predicate, UnaryOperator<T> operator) {
			super(predicate);
			this.operator = CheckTools.checkNonNull(operator);
		}

		@Override
		public T apply(T val) {
			// Used on its own, the clause does not check its predicate here, so the operator runs
			// on any value.
			return doApply(val, null);
		}

		@Override
		public T doApply(T val, T arg) {
			return operator.apply(val);
		}
	}

	public ConditionalOperator<T> add(Predicate<T> predicate, T result) {
		// The fixed result ignores the value, e.g. add(s -> s.isEmpty(), "none") maps "" to
		// "none".
		clauses.add(new ConditionalOperatorClause<>(predicate, t -> result));
		return this;
	}

	public ConditionalOperator<T> add(Predicate<T> predicate, UnaryOperator<T> operator) {
		clauses.add(new ConditionalOperatorClause<>(predicate, operator));
		return this;
	}

	public ConditionalOperator<T> add(ConditionalOperatorClause<T> clause) {
		clauses.add(clause);
		return this;
	}

	@Override
	public T apply(T val) {
		return doApply(val, null);
	}

	@Override
	T doApplyDefault(T val) {
		// The super call keeps the failOnDefault error; its default result is dropped and the
		// value is returned unchanged.
		super.doApplyDefault(val);
		return val;
	}
}
