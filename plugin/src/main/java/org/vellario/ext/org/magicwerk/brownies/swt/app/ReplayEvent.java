package org.vellario.ext.org.magicwerk.brownies.swt.app;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Recorded event together with the shell bounds when it occurred.
 */
public class ReplayEvent {

	public Event event;
	public Rectangle bounds;

	public ReplayEvent(Event event, Rectangle bounds) {
		this.event = event;
		this.bounds = bounds;
	}
}
