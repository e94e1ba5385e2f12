package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Event handler which only receives events of the class it handles.
 *
 * @param <T> type of events
 */
public interface TypedEventHandler<T> extends EventHandler<T> {

	/**
	 * @return class of events this handler receives
	 */
	Class<T> handles();
}
