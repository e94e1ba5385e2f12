/*
 * Maps a value to a result through the first clause whose predicate matches. Each clause pairs a
 * predicate with a function, a constant or a nested ConditionalFunction. The builder methods
 * append to the inherited clause list and return this for chaining, and apply runs the match with
 * a null extra argument. When no clause matches, the inherited default handling runs, configured
 * by defaultResult and failOnDefault.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

public class ConditionalFunction<T, R>
		extends ConditionalBase<T, T, R> 
		implements IConditionalFunction<T, R> {

	public static class ConditionalFunctionClause<T, R> 
	extends ConditionalBaseClause<T, T, R>
	implements IConditionalFunction<T, R> {

		Function<T, R> function;

		public ConditionalFunctionClause(Predicate<T> predicate, Function<T, R> function) {
			super(predicate);

			// Only the function is checked here; the predicate is handed to the base clause.
			this.function = CheckTools.checkNonNull(function);
		}

		@Override
		public R apply(T val) {
			return doApply(val, null);
		}

		/**
		 * Like {@link #apply} (arg is ignored).
		 *
		 * @param val   value to be processed
		 * @param arg   ignored
		 * @return      result value
		 */
		@Override
		public R doApply(T val, T arg) {
			return function.apply(val);
		}

		@Override
		public String toString() {
			return toString(this, ObjectTools.castOr(this.function, ConditionalFunction.class));
		}

	}

	public ConditionalFunction() {
		// The no-arg form leaves the default result null.
		this(null);
	}
	
	public ConditionalFunction(R defaultResult) {
		super();

		this.defaultResult = defaultResult;
	}

	public ConditionalFunction<T, R> setFailOnDefault() {
		this.failOnDefault = true;
		return this;
	}

	@SuppressWarnings("unchecked")
	public IList<IConditionalFunction<T, R>> getClauses() {
		// A typed view of the same inherited list rather than a copy, so adding or clearing
		// through it changes this conditional's clauses.
		return (IList<IConditionalFunction<T, R>>)(IList<?>) clauses;
	}

	/**
	 * Sets the function which is always applied, replacing all existing clauses.
	 *
	 * @param function  function which is always applied
	 * @return          this ConditionalFunction (to allow chaining)
	 */
	public ConditionalFunction<T, R> set(Function<T, R> function) {
		getClauses().clear();
		// Because the single clause uses the allow predicate, it takes every value that the clause
		// loop tests.
		add(Predicates.allow(), function);
		return this;
	}

	public ConditionalFunction<T, R> add(Predicate<T> predicate, R result) {
		// The constant is captured once, so every match returns that same object.
		getClauses().add(new ConditionalFunctionClause<>(predicate, t -> result));
		return this;
	}

	public ConditionalFunction<T, R> add(Predicate<T> predicate, Function<T, R> function) {
		getClauses().add(new ConditionalFunctionClause<>(predicate, function));
		return this;
	}

	public ConditionalFunction<T, R> add(ConditionalFunctionClause<T, R> clause) {
		getClauses().add(clause);
		return this;
	}
	
	public ConditionalFunction<T, R> add(ConditionalFunction<T, R> condFn) {
		// The whole conditional is added as one clause; ConditionalEvaluator wraps it as a child
		// eval with its own counters.
		getClauses().add(condFn);
		return this;
	}
	
	@Override
	public R apply(T val) {
		return doApply(val, null);
	}
}
