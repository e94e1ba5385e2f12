package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.util.ArrayList;
import java.util.List;

/**
 * List of event handlers which events are sent to, in the order the handlers were added.
 * A {@link TypedEventHandler} only receives events of the class it handles.
 *
 * @param <T> type of events
 */
public class EventHandlers<T> {

	private final List<EventHandler<T>> handlers = new ArrayList<>();

	public void addHandler(EventHandler<T> handler) {
		handlers.add(handler);
	}

	public void removeHandler(EventHandler<T> handler) {
		handlers.remove(handler);
	}

	public void sendEvent(T event) {
		for (EventHandler<T> handler : handlers) {
			if (handler instanceof TypedEventHandler && !((TypedEventHandler<T>) handler).handles().isInstance(event)) {
				continue;
			}
			handler.handle(event);
		}
	}
}
