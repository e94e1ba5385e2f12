package org.vellario.ext.org.magicwerk.brownies.swt.form;

import java.util.List;

import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * UI widget for field.
 * Replacement for org.eclipse.swt.widgets.Text.
 * 
 */
public abstract class WidgetField extends WidgetControl {

	private static final Logger LOG = LoggerFactory.getLogger(WidgetField.class);

	/** Control used as name label replacement (of type String, Component, SWT.Label, Node...) */
	private Object nameLabel;

	/** List of field controls associated with this field. */
	protected List<Object> fieldControls;

	/** Control used as valid label replacement (of type String, Component, SWT.Label, Node...) */
	private Object validLabel;

	/**
	 * The values are powers of two so they can be combined with OR, e.g. MODIFY | FOCUS_OUT = 5.
	 */
	public static final int NONE = 0;

	public static final int MODIFY = 1;

	public static final int SELECTION = 2;

	public static final int FOCUS_OUT = 4;

	/**
	 * If true, event handlers were triggered to update field control to represent current status.
	 * Changes by user will be ignored in this case.
	 */
	boolean updateInProgress;

	/** Associated field. */
	public UIField<?> getField() {
		// The cast fails if a non-field control was set. Use setField to keep this slot a UIField.
		return (UIField<?>) getControl();
	}

	/** Associated field. */
	public WidgetField setField(UIField<?> field) {
		setControl(field);
		return this;
	}

	/**
	 * Called by associated field control when field had been changed by user.
	 */
	protected void onChange() {
		// Reentry guard: writing to the control can fire its change listeners, and reading back
		// then would overwrite the model with a half-updated state.
		if (updateInProgress) {
			return;
		}

		try {
			updateInProgress = true;
			// Read failures are logged, not rethrown, so a bad user entry does not break the event
			// loop.
			readFromControl();
		} catch (Exception ex) {
			LOG.warn("onChange failed", ex);
		} finally {
			// The flag is reset in finally, so a failed read does not block all later updates.
			updateInProgress = false;
		}
	}

	/**
	 * Update widget to current field values.
	 */
	public void update() {
		// Skipped while onChange is reading, so model changes caused by the read are not written
		// back into the control mid-edit.
		if (updateInProgress) {
			return;
		}

		try {
			updateInProgress = true;
			writeToControl();
		} catch (Exception ex) {
			LOG.warn("update failed", ex);
		} finally {
			// The flag is reset even when writeToControl throws.
			updateInProgress = false;
		}
	}

	/**
	 * Write current field values into control.
	 * Called when field model changes and UI has to be updated.
	 */
	public abstract void writeToControl();

	/**
	 * Write field information into control.
	 * Called when field validity changes.
	 */
	public abstract void writeToValid();

	/**
	 * Read current field values from control.
	 * Called when user changes field and model has to be updated.
	 */
	public abstract void readFromControl();

	/**
	 * Set text of name label used by field.
	 * 
	 * @param label
	 *            label
	 */
	public void setNameLabel(Object label) {
		this.nameLabel = label;
	}

	/**
	 * Set text of valid label used by field.
	 * 
	 * @param label
	 *            label
	 */
	public void setValidLabel(Object label) {
		this.validLabel = label;
	}

	public Object getNameLabel() {
		return nameLabel;
	}

	public Object getValidLabel() {
		return validLabel;
	}

	// -------------------------------------------------------------------------
	// Convenience methods for widgets
	// -------------------------------------------------------------------------

	/**
	 * Obtain text from control.
	 * 
	 * @return text
	 */
	public String getText() {
		// By default this throws; subclasses backed by a text control override it, as with the
		// other convenience methods here.
		throw new UnsupportedOperationException();
	}

	/**
	 * Set text of control.
	 * 
	 * @param text
	 *            text
	 */
	public void setText(String text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Check if checkbox or similar control is set for this field.
	 * 
	 * @return true if checked
	 */
	public boolean isChecked() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Set check box or similar control for this field.
	 * 
	 * @param checked
	 *            check state
	 */
	public void setChecked(boolean checked) {
		throw new UnsupportedOperationException();
	}

	public List<String> getItems() {
		throw new UnsupportedOperationException();
	}

	public void setItems(List<String> items) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Set whether field control is editable.
	 * 
	 * @param editable
	 *            whether this control is editable
	 */
	@Override
	public void setEditable(boolean editable) {
	}

	/**
	 * Select this field.
	 */
	@Override
	public void select() {
	}

}
