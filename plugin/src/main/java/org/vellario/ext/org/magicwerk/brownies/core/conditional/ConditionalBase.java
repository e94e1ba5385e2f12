package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Ordered list of clauses. A value is handled by the first clause which applies to it; if none
 * applies, the default result is returned, or an error is raised if failOnDefault is set.
 * A conditional can itself be a clause of another conditional: it applies if one of its clauses applies.
 */
public abstract class ConditionalBase<T, U, R> implements IConditionalBase<T, U, R> {

	IList<IConditionalBase<T, U, R>> clauses = GapList.create();
	R defaultResult;
	boolean failOnDefault;

	@Override
	public boolean canApply(T val) {
		for (IConditionalBase<T, U, R> clause : clauses) {
			if (clause.canApply(val)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public R doApply(T val, U arg) {
		for (IConditionalBase<T, U, R> clause : clauses) {
			if (clause.canApply(val)) {
				return clause.doApply(val, arg);
			}
		}
		return doApplyDefault(val);
	}

	/**
	 * @return result for a value to which no clause applies
	 */
	R doApplyDefault(T val) {
		if (failOnDefault) {
			throw CheckTools.error("No clause applies to value {}", val);
		}
		return defaultResult;
	}
}
