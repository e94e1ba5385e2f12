package org.vellario.ext.org.magicwerk.brownies.core.function;

/**
 * Converter for values of type T, handed to the widgets which show such values as text.
 *
 * @param <T> type of values
 */
public interface IConverter<T> {
}
