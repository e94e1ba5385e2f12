/*
 * Base for listeners passed to UIForm.addValueHandler; handles() reports ValueEvent as the class
 * of event it accepts.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Event handler for value events.
 * 
 */
public abstract class ValueHandler implements TypedEventHandler<ValueEvent> {

	@Override
	public Class<ValueEvent> handles() {
		return ValueEvent.class;
	};

	@Override
	public abstract void handle(ValueEvent ev);
}
