package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * UI widget control.
 * Base class for action and field classes.
 * 
 */
public abstract class WidgetControl {

	/** Control */
	private UIControl control;

	/** True if control already has created the SWT contents (else use default contents) */
	private boolean hasContents;

	/** Get form of associated action or field. */
	public UIForm getForm() {
		// Null while no control is attached.
		return control != null ? control.getForm() : null;
	}

	/** Get control */
	public UIControl getControl() {
		return control;
	}

	/** Set control */
	public void setControl(UIControl control) {
		// WidgetField stores its field through this setter, so both share this single slot.
		this.control = control;
	}

	/**
	 * Get whether this control has created the contents.
	 * 
	 * @return true if control already has created the SWT contents (else use default contents).
	 */
	public boolean getHasContents() {
		// Starts false; changed only through setHasContents.
		return hasContents;
	}

	/**
	 * Create SWT contents.
	 * 
	 * @param widget
	 *            widget representing contents
	 */
	public abstract void createContents(UIPanel widget);

	public abstract void setEditable(boolean editable);

	public abstract void select();

	public abstract void setLayout(String layout);

	/**
	 * Set whether this control has created the contents.
	 * 
	 * @param hasContents
	 *            true if control already has created the SWT contents (else use default contents).
	 */
	public void setHasContents(boolean hasContents) {
		this.hasContents = hasContents;
	}

}
