package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Function;

/**
 * Conditional part which is a function.
 */
public interface IConditionalFunction<T, R> extends IConditionalBase<T, T, R>, Function<T, R> {
}
