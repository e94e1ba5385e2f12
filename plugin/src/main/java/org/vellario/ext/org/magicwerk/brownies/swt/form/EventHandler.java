package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Handler of events.
 *
 * @param <T> type of events
 */
public interface EventHandler<T> {

	void handle(T event);
}
