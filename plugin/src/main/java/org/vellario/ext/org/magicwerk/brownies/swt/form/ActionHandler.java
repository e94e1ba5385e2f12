/*
 * Base for handlers of action events; handles() returns ActionEvent, so EventHandlers passes such
 * handlers only ActionEvent instances.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Event handler for action events.
 */
public abstract class ActionHandler implements TypedEventHandler<ActionEvent> {

	@Override
	public Class<ActionEvent> handles() {
		return ActionEvent.class;
	}

	@Override
	public abstract void handle(ActionEvent ev);
}
