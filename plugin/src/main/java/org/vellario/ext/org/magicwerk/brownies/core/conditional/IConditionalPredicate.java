package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

/**
 * Conditional part which is a predicate.
 */
public interface IConditionalPredicate<T> extends IConditionalBase<T, T, Boolean>, Predicate<T> {
}
