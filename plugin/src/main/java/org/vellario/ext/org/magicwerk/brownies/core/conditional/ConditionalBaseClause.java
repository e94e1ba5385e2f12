package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Clause which applies to the values accepted by its predicate.
 */
public abstract class ConditionalBaseClause<T, U, R> implements IConditionalBase<T, U, R> {

	final Predicate<T> predicate;

	public ConditionalBaseClause(Predicate<T> predicate) {
		this.predicate = CheckTools.checkNonNull(predicate);
	}

	@Override
	public boolean canApply(T val) {
		return predicate.test(val);
	}

	/**
	 * @param clause clause to print
	 * @param nested conditional which computes the result of the clause, null if there is none
	 * @return text showing class and predicate of clause, and the class of the nested conditional
	 */
	static String toString(ConditionalBaseClause<?, ?, ?> clause, Object nested) {
		String str = clause.getClass().getSimpleName() + " [" + clause.predicate;
		if (nested != null) {
			str += " -> " + nested.getClass().getSimpleName();
		}
		return str + "]";
	}
}
