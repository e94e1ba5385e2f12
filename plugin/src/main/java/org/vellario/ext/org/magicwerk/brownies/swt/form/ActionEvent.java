package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Event sent when an action is executed.
 */
public class ActionEvent {

	/** Executed action */
	private final UIAction action;

	public ActionEvent(UIAction action) {
		this.action = action;
	}

	public UIAction getAction() {
		return action;
	}
}
