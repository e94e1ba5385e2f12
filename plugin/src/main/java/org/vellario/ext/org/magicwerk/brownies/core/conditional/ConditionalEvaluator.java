/*
 * Wraps a ConditionalPredicate, ConditionalOperator or ConditionalFunction in a parallel tree of
 * evaluation objects. These run the same clauses while counting how often each clause, each
 * default path and each conditional as a whole is applied, and they can keep the applied values
 * and log each step. The eval methods walk a conditional's clauses once. A nested conditional
 * becomes a child eval, and a leaf clause becomes a ConditionalBaseClauseEval that tests with the
 * original clause and applies with it, or with a child eval of its function. At run time
 * ConditionalBaseEval.doApply picks the first matching clause, and the log level and log predicate
 * flow from parent to child. Afterwards getApplyCounters, getUnusedClauses and getApplyTree read
 * the collected counts.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringRepeater;
import org.vellario.ext.org.slf4j.Logger;

public class ConditionalEvaluator {

	/**
	 * Shared by every eval in this class, both for the indented trace lines and for the
	 * unused-clause warning.
	 */
	static final Logger LOG = LogbackTools.getLogger();

	// ---------------------------------------------------------------------
	// ConditionalPredicate
	// ---------------------------------------------------------------------
	public static <T> ConditionalPredicateEval<T> eval(ConditionalPredicate<T> condPred, boolean storeAppliedValues) {
		// A null parent makes the returned eval the root: it is at level 0 and has logging denied
		// until setLog or setLogPredicate is called.
		return eval(condPred, null, storeAppliedValues);
	}

	static <T> ConditionalPredicateEval<T> eval(ConditionalPredicate<T> condPred, ConditionalPredicateEval<T> parent,
			boolean storeAppliedValues) {
		// The eval is created before its clauses are walked so that child evals can name it as
		// parent and take its level + 1.
		ConditionalPredicateEval<T> eval = new ConditionalPredicateEval<>(condPred, parent, storeAppliedValues);
		// Clauses are wrapped in list order, so the eval keeps the first-match order of the
		// wrapped conditional.
		for (int i = 0; i < condPred.clauses.size(); i++) {
			IConditionalBase<T, T, Boolean> clause = condPred.clauses.get(i);
			if (clause instanceof ConditionalPredicate) {
				// A nested predicate used directly as a clause becomes a child eval; the parent's
				// loop then tests and applies it as a whole.
				ConditionalPredicateEval<T> clauseEval = eval((ConditionalPredicate<T>) clause, eval,
						storeAppliedValues);
				eval.clauses.add(clauseEval);
			} else if (clause instanceof ConditionalPredicate.ConditionalPredicateClause) {
				ConditionalPredicate.ConditionalPredicateClause<T> cpp = (ConditionalPredicate.ConditionalPredicateClause<T>) clause;
				IConditionalPredicate<T> apply;
				// When the clause's function is itself a ConditionalPredicate it is wrapped too,
				// so its inner clauses get counted. The clause's predicate is still tested on the
				// original cpp.
				if (cpp.function instanceof ConditionalPredicate) {
					apply = eval((ConditionalPredicate<T>) cpp.function, eval, storeAppliedValues);
				} else {
					apply = cpp;
				}
				ConditionalBaseClauseEval<T, T, Boolean> cbce = new ConditionalBaseClauseEval<>(eval, cpp, apply,
						storeAppliedValues);
				eval.clauses.add(cbce);
			} else {
				// Only the two clause kinds above are expected in the list; any other kind stops
				// the build.
				throw new AssertionError();
			}
		}
		return eval;
	}

	public static class ConditionalPredicateEval<T> extends ConditionalBaseEval<T, T, Boolean>
			implements IConditionalPredicate<T> {
		public ConditionalPredicateEval(ConditionalPredicate<T> condPred, ConditionalBaseEval<T, T, Boolean> parent,
				boolean storeAppliedValues) {
			super(condPred, parent, storeAppliedValues);
		}

		@Override
		public boolean test(T val) {
			// Runs this eval's own clause loop; the null argument is passed on unchanged to
			// whichever clause matches.
			return doApply(val, null);
		}
	}

	// ---------------------------------------------------------------------
	// ConditionalOperator
	// ---------------------------------------------------------------------
	public static <T> ConditionalOperatorEval<T> eval(ConditionalOperator<T> condOper, boolean storeAppliedValues) {
		return eval(condOper, null, storeAppliedValues);
	}

	/**
	 * Same walk as the predicate version, for operators whose clauses map a value to a value of
	 * the same type. A clause whose operator is a ConditionalOperator gets a child eval.
	 */
	static <T> ConditionalOperatorEval<T> eval(ConditionalOperator<T> condOper, ConditionalOperatorEval<T> parent, boolean storeAppliedValues) {
		ConditionalOperatorEval<T> eval = new ConditionalOperatorEval<>(condOper, parent, storeAppliedValues);
		for (int i = 0; i < condOper.clauses.size(); i++) {
			IConditionalBase<T, T, T> clause = condOper.clauses.get(i);
			if (clause instanceof ConditionalOperator) {
				ConditionalOperatorEval<T> clauseEval = eval((ConditionalOperator<T>) clause, eval, storeAppliedValues);
				eval.clauses.add(clauseEval);
			} else if (clause instanceof ConditionalOperator.ConditionalOperatorClause) {
				ConditionalOperator.ConditionalOperatorClause<T> cpp = (ConditionalOperator.ConditionalOperatorClause<T>) clause;
				IConditionalOperator<T> apply;
				if (cpp.operator instanceof ConditionalOperator) {
					apply = eval((ConditionalOperator<T>) cpp.operator, eval, storeAppliedValues);
				} else {
					apply = cpp;
				}
				ConditionalBaseClauseEval<T, T, T> cbce = new ConditionalBaseClauseEval<>(eval, cpp, apply,
						storeAppliedValues);
				eval.clauses.add(cbce);
			} else {
				throw new AssertionError();
			}
		}
		return eval;
	}

	public static class ConditionalOperatorEval<T> extends ConditionalBaseEval<T, T, T>
			implements IConditionalOperator<T> {
		public ConditionalOperatorEval(ConditionalOperator<T> condOper, ConditionalBaseEval<T, T, T> parent,
				boolean storeAppliedValues) {
			super(condOper, parent, storeAppliedValues);
		}

		@Override
		public T apply(T val) {
			return doApply(val, null);
		}
	}

	// ---------------------------------------------------------------------
	// ConditionalFunction
	// ---------------------------------------------------------------------
	public static <T, R> ConditionalFunctionEval<T, R> eval(ConditionalFunction<T, R> condFunc, boolean storeAppliedValues) {
		return eval(condFunc, null, storeAppliedValues);
	}

	/**
	 * Same walk again for functions from T to R. A clause whose function is a ConditionalFunction
	 * is applied through a child eval, so the counters of that function's own clauses appear in
	 * the parent's results.
	 */
	static <T, R> ConditionalFunctionEval<T, R> eval(ConditionalFunction<T, R> condFunc, ConditionalFunctionEval<T, R> parent, boolean storeAppliedValues) {
		ConditionalFunctionEval<T, R> eval = new ConditionalFunctionEval<>(condFunc, parent, storeAppliedValues);
		for (int i = 0; i < condFunc.clauses.size(); i++) {
			IConditionalBase<T, T, R> clause = condFunc.clauses.get(i);
			if (clause instanceof ConditionalFunction) {
				ConditionalFunctionEval<T, R> clauseEval = eval((ConditionalFunction<T, R>) clause, eval, storeAppliedValues);
				eval.clauses.add(clauseEval);
			} else if (clause instanceof ConditionalFunction.ConditionalFunctionClause) {
				ConditionalFunction.ConditionalFunctionClause<T, R> cpp = (ConditionalFunction.ConditionalFunctionClause<T, R>) clause;
				IConditionalFunction<T, R> apply;
				if (cpp.function instanceof ConditionalFunction) {
					apply = eval((ConditionalFunction<T, R>) cpp.function, eval, storeAppliedValues);
				} else {
					apply = cpp;
				}
				ConditionalBaseClauseEval<T, T, R> cbce = new ConditionalBaseClauseEval<>(eval, cpp, apply,
						storeAppliedValues);
				eval.clauses.add(cbce);
			} else {
				throw new AssertionError();
			}
		}
		return eval;
	}

	public static class ConditionalFunctionEval<T, R> extends ConditionalBaseEval<T, T, R>
			implements IConditionalFunction<T, R> {
		public ConditionalFunctionEval(ConditionalFunction<T, R> condFunc, ConditionalBaseEval<T, T, R> parent,
				boolean storeAppliedValues) {
			super(condFunc, parent, storeAppliedValues);
		}

		@Override
		public R apply(T val) {
			return doApply(val, null);
		}
	}

	// ---------------------------------------------------------------------
	// Exposed classes
	// ---------------------------------------------------------------------
	interface IConditionalBaseEval<T> {

		public String format(boolean showDetails);

	}

	/**
	 * Counts applications for one clause (CLAUSE), one eval's default path (DEFAULT) or all
	 * applications of one eval (TOTAL). The conditional it belongs to is used only when
	 * formatting.
	 */
	public static class ApplyCounter<T> {
		public enum Type {
			CLAUSE, DEFAULT, TOTAL
		}

		IConditionalBaseEval<T> conditional;
		Type type;
		int count;
		/**
		 * Null unless storeValues was set, so getValues returns null when values are not stored.
		 */
		IList<T> values;

		ApplyCounter(IConditionalBaseEval<T> conditional, Type type, boolean storeValues) {
			this.conditional = CheckTools.checkNonNull(conditional, "conditional");
			this.type = CheckTools.checkNonNull(type, "type");
			if (storeValues) {
				values = GapList.create();
			}
		}

		public IConditionalBaseEval<T> getConditional() {
			return conditional;
		}

		public int getCount() {
			return count;
		}

		public IList<T> getValues() {
			return values;
		}

		/**
		 * Each call adds one, and with stored values the list gains one entry per call, so its
		 * size always equals count.
		 */
		void doApply(T val) {
			count++;
			if (values != null) {
				values.add(val);
			}
		}

		@Override
		public String toString() {
			return format(true);
		}

		/**
		 * With showConditional false, only type, count and values are printed; this is how an eval
		 * prints its own counters below its name without repeating it.
		 */
		public String format(boolean showConditional) {
			StringPrinter buf = new StringPrinter().setDetectNewLines(true).setElemMarker(" ");
			if (showConditional) {
				buf.add(conditional.format(false));
			}
			buf.add(type);
			buf.add(count);
			if (values != null) {
				buf.add(values);
			}
			return buf.toString();
		}

	}

	public static class ConditionalBaseClauseEval<T, U, R>
			implements IConditionalBase<T, U, R>, IConditionalBaseEval<T> {
		static final StringRepeater INDENTER = new StringRepeater("\t");

		ConditionalBaseEval<T, U, R> parent;
		IConditionalBase<T, U, R> delegateTest;
		/**
		 * Computes the result. It is the same clause as delegateTest unless the clause's function
		 * was wrapped as a child eval.
		 */
		IConditionalBase<T, U, R> delegateApply;
		ApplyCounter<T> applyCounter;

		ConditionalBaseClauseEval(ConditionalBaseEval<T, U, R> parent, IConditionalBase<T, U, R> delegateTest,
				IConditionalBase<T, U, R> delegateApply, boolean storeAppliedValues) {
			this.parent = parent;
			this.delegateTest = delegateTest;
			this.delegateApply = delegateApply;
			this.applyCounter = new ApplyCounter<>(this, ApplyCounter.Type.CLAUSE, storeAppliedValues);
		}

		public ApplyCounter<T> getApplyCounter() {
			return applyCounter;
		}

		@Override
		public boolean canApply(T val) {
			boolean test = delegateTest.canApply(val);

			// Log
			int logLevel = getLogLevel();
			if (logLevel != -1) {
				// Indented with one tab per nesting level of the owning eval; a level of -1 means
				// logging is off for the current value.
				LOG.info("{}{}: canApply: {} -> {}", INDENTER.repeat(logLevel), format(false), val, test);
			}

			return test;
		}

		@Override
		public R doApply(T val, U arg) {
			// Counted before the delegate runs, so the count also includes an application that
			// throws.
			applyCounter.doApply(val);
			R result = delegateApply.doApply(val, arg);

			// Log
			int logLevel = getLogLevel();
			if (logLevel != -1) {
				LOG.info("{}{}: doApply: {}/{} -> {}", INDENTER.repeat(logLevel), format(false), val, arg, result);
			}

			return result;
		}

		@Override
		public String toString() {
			return format(true);
		}

		/**
		 * Taken from the owning eval, which sets it at the start of each doApply, so it reflects
		 * the value currently being evaluated.
		 */
		int getLogLevel() {
			return parent.getLogLevel();
		}

		@Override
		public String format(boolean showDetail) {
			// In detailed form, a wrapped child eval prints its own multi-line block with
			// counters, while a plain clause prints itself followed by this clause's counter.
			if (showDetail) {
				if (delegateApply instanceof ConditionalBaseEval) {
					return delegateApply.toString();
				} else {
					return delegateApply + ": " + applyCounter.format(false);
				}
			} else {
				if (delegateApply instanceof IConditionalBaseEval) {
					return ((IConditionalBaseEval<T>) delegateApply).format(false);
				} else {
					return delegateApply.toString();
				}
			}
		}
	}

	public static class ConditionalBaseEval<T, U, R> extends ConditionalBase<T, U, R>
			implements IConditionalBaseEval<T> {

		ConditionalBaseEval<T, U, R> parent;
		ConditionalBase<T, U, R> delegate;
		ApplyCounter<T> defaultApplyCounter;
		ApplyCounter<T> totalApplyCounter;
		/**
		 * Null for a child eval until set, in which case isLog asks the parent; the root starts
		 * with a deny predicate.
		 */
		Predicate<T> logPredicate;
		/**
		 * Set on each doApply to level or -1. While it is still null, getLogLevel asks the parent.
		 */
		Integer logLevel;
		/**
		 * Nesting depth, 0 at the root and parent.level + 1 below.
		 */
		int level;

		ConditionalBaseEval(ConditionalBase<T, U, R> delegate, ConditionalBaseEval<T, U, R> parent,
				boolean storeAppliedValues) {
			this.delegate = delegate;
			this.parent = parent;
			if (parent == null) {
				logPredicate = Predicates.deny();
				level = 0;
			} else {
				level = parent.level + 1;
			}
			this.defaultApplyCounter = new ApplyCounter<>(this, ApplyCounter.Type.DEFAULT, storeAppliedValues);
			this.totalApplyCounter = new ApplyCounter<>(this, ApplyCounter.Type.TOTAL, storeAppliedValues);
		}

		public void setLog(boolean log) {
			this.logPredicate = log ? Predicates.allow() : Predicates.deny();
		}

		public void setLogPredicate(final Predicate<T> logPredicate) {
			this.logPredicate = logPredicate;
		}

		int getLogLevel() {
			if (logLevel != null) {
				return logLevel;
			} else {
				return parent.getLogLevel();
			}
		}

		boolean isLog(T val) {
			if (logPredicate != null) {
				return logPredicate.test(val);
			} else {
				return parent.isLog(val);
			}
		}

		@Override
		public R doApply(T val, U arg) {
			boolean log = isLog(val);
			// Example: a child at level 2 logs with two tabs for a value that the predicate
			// accepts, while for other values its clauses read -1 and stay silent.
			logLevel = log ? level : -1;

			// First match wins: canApply is asked in list order, and clauses after the match are
			// not tested.
			for (IConditionalBase<T, U, R> clause : clauses) {
				if (clause.canApply(val)) {
					// The total is bumped here for a match and in doApplyTotal for the default, so
					// each doApply call on this eval adds exactly one.
					totalApplyCounter.doApply(val);
					return clause.doApply(val, arg);
				}
			}
			return doApplyDefault(val);
		}

		@Override
		R doApplyDefault(T val) {
			defaultApplyCounter.doApply(val);
			doApplyTotal(val);
			// The default result itself comes from the wrapped conditional, so its own default
			// settings apply unchanged.
			return delegate.doApplyDefault(val);
		}

		void doApplyTotal(T val) {
			totalApplyCounter.doApply(val);
		}

		@Override
		public String format(boolean showDetails) {
			if (showDetails) {
			StringPrinter buf = new StringPrinter().setDetectNewLines(true);
			// Prints the wrapped conditional's class name, then the indented total and default
			// counters, then one entry per clause.
			buf.println(delegate.getClass().getSimpleName());
			buf.indent();
			buf.println(totalApplyCounter.format(false));
			buf.println(defaultApplyCounter.format(false));
			for (IConditionalBase<T, U, R> clause : clauses) {
				buf.add(clause).println();
			}
			buf.unindent();
			return buf.toString();
			} else {
				return delegate.getClass().getSimpleName();
			}
		}

		@Override
		public String toString() {
			return format(true);
		}


		public void errorOnUnusedClauses() {
			handleUnusedClauses(true);
		}

		public void warnOnUnusedClauses() {
			handleUnusedClauses(false);
		}

		/**
		 * With error true it fails through CheckTools.error; otherwise it only logs a warning.
		 * Nothing happens when every clause has been used.
		 */
		void handleUnusedClauses(boolean error) {
			IList<ApplyCounter<T>> unusedClauses = getUnusedClauses();
			if (unusedClauses.isEmpty()) {
				return;
			}
			if (error) {
				CheckTools.error("Unused clauses: {}", unusedClauses);
			} else {
				LOG.warn("Unused clauses: {}", unusedClauses);
			}
		}

		public IList<ApplyCounter<T>> getUnusedClauses() {
			IList<ApplyCounter<T>> counters = getApplyCounters();
			// DEFAULT counters are dropped, but a TOTAL counter at 0 stays and marks a nested eval
			// that was never reached. Example: clauses A with 3 hits and B with 0 hits, and no
			// default taken, leave only B's counter.
			counters.removeIf(ac -> ac.count > 0 || ac.type == ApplyCounter.Type.DEFAULT);
			return counters;
		}

		public IList<ApplyCounter<T>> getApplyCounters() {
			IList<ApplyCounter<T>> counters = GapList.create();
			doGetApplyCounters(counters);
			return counters;
		}

		/**
		 * Depth first: for each clause, the counters of any child eval come before that clause's
		 * own counter, and this eval's DEFAULT and TOTAL counters come last.
		 */
		void doGetApplyCounters(IList<ApplyCounter<T>> counters) {
			for (IConditionalBase<T, U, R> clause : clauses) {
				// ConditionalBaseEval or ConditionalBaseClauseEval
				IConditionalBaseEval<T> clauseEval = (IConditionalBaseEval<T>) clause;
				if (clauseEval instanceof ConditionalBaseEval) {
					ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) clauseEval;
					cbe.doGetApplyCounters(counters);
				} else if (clauseEval instanceof ConditionalBaseClauseEval) {
					ConditionalBaseClauseEval<T, ?, ?> cbce = (ConditionalBaseClauseEval<T, ?, ?>) clauseEval;
					if (cbce.delegateApply instanceof ConditionalBaseEval) {
						ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) cbce.delegateApply;
						cbe.doGetApplyCounters(counters);
					}
					counters.add(cbce.getApplyCounter());
				} else {
					throw new AssertionError();
				}
			}
			counters.add(defaultApplyCounter);
			counters.add(totalApplyCounter);
		}

		public Tree<IConditionalBaseEval<T>> getApplyTree() {
			Tree<IConditionalBaseEval<T>> tree = new Tree<>();
			doGetApplyTree(tree);
			return tree;
		}

		void doGetApplyTree(Tree<IConditionalBaseEval<T>> tree) {
			// A nested eval used as a clause is added as one node holding its clauses. An eval
			// behind a clause's function is walked into the node of that clause.
			for (IConditionalBase<T, U, R> clause : clauses) {
				// ConditionalBaseEval or ConditionalBaseClauseEval
				IConditionalBaseEval<T> clauseEval = (IConditionalBaseEval<T>) clause;
				if (clauseEval instanceof ConditionalBaseEval) {
					ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) clauseEval;
					cbe.doGetApplyTree(tree.addNode(cbe));
				} else if (clauseEval instanceof ConditionalBaseClauseEval) {
					ConditionalBaseClauseEval<T, ?, ?> cbce = (ConditionalBaseClauseEval<T, ?, ?>) clauseEval;
					Tree<IConditionalBaseEval<T>> node = tree.addNode(cbce);
					if (cbce.delegateApply instanceof ConditionalBaseEval) {
						ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) cbce.delegateApply;
						cbe.doGetApplyTree(node);
					}
				} else {
					throw new AssertionError();
				}
			}
		}
	}
}
