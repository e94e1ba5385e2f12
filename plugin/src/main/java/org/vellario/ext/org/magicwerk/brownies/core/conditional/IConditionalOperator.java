package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.UnaryOperator;

/**
 * Conditional part which is an operator.
 */
public interface IConditionalOperator<T> extends IConditionalBase<T, T, T>, UnaryOperator<T> {
}
