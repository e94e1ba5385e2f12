/*
 * Builds an ordered rule list that tests a value: the first clause whose predicate accepts the
 * value decides the outcome through its function.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Ordered list of clauses mapping a value to a boolean. A value to which no clause applies gives
 * false.
 */
public class ConditionalPredicate<T> extends ConditionalBase<T, T, Boolean> implements IConditionalPredicate<T> {

	public static class ConditionalPredicateClause<T> extends ConditionalBaseClause<T, T, Boolean> implements IConditionalPredicate<T> {

		Predicate<T> function;

		public ConditionalPredicateClause(Predicate<T> predicate, Predicate<T> function) {
			super(predicate);
			this.function = CheckTools.checkNonNull(function);
		}

		@Override
		public boolean test(T val) {
			// Called directly, the clause skips its own predicate and returns the function's
			// result for any value.
			return doApply(val, null);
		}

		@Override
		public Boolean doApply(T val, T arg) {
			return function.test(val);
		}
	}

	public ConditionalPredicate() {
		// False is the default, so a value that no clause accepts fails the test instead of giving
		// null.
		this.defaultResult = false;
	}

	public ConditionalPredicate<T> add(Predicate<T> predicate, Boolean result) {
		// The result is fixed for every accepted value, e.g. add(s -> s.isEmpty(), true) makes ""
		// pass, whatever later clauses say.
		clauses.add(new ConditionalPredicateClause<>(predicate, t -> result));
		return this;
	}

	public ConditionalPredicate<T> add(Predicate<T> predicate, Predicate<T> function) {
		clauses.add(new ConditionalPredicateClause<>(predicate, function));
		return this;
	}

	public ConditionalPredicate<T> add(ConditionalPredicateClause<T> clause) {
		clauses.add(clause);
		return this;
	}

	@Override
	public boolean test(T val) {
		return doApply(val, null);
	}
}
