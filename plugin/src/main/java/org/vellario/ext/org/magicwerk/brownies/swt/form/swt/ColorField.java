/*
 * Color field for an SWT form. A color-dialog button, built with the field type's nullability,
 * reports selections through onChange. Values move between the field's CssColor and the button's
 * RGB channel by channel, and null stands for no color in both directions.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;
import org.vellario.ext.org.magicwerk.brownies.swt.widgets.ColorDialogButton;

/**
 * Implementation of a ColorField for a SwtForm.
 */
public class ColorField extends SwtField {

	// // ATTRIBUTES
	// --------------------------------------------------------------------

	ColorDialogButton colorDialogButton;
	// Listen to selections
	private int events = SELECTION;
	boolean editable = true;

	// // CONTROLS
	// --------------------------------------------------------------------

	@Override
	public Control createFieldControl(Composite parent) {

		colorDialogButton = new ColorDialogButton(parent, getField().getTypeInfo().isNullable());

		if ((events & SELECTION) != 0) {
			SelectionAdapter selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					onChange();
				}
			};

			colorDialogButton.addSelectionListener(selectionListener);
		}

		return colorDialogButton;
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public void writeToControl() {
		UIField<?> field = getField();
		// Only fields whose type class is CssColor are accepted; any other type throws
		// IllegalArgumentException.
		if (field.getTypeInfo().getClassType() != CssColor.class) {
			throw new IllegalArgumentException();
		}

		// Get value
		CssColor col = (CssColor) field.getValue();

		if (col != null) {
			// Channels copy unchanged; for example, CssColor(255, 128, 0) becomes RGB(255, 128,
			// 0).
			colorDialogButton.setRGB(new RGB(col.getRed(), col.getGreen(), col.getBlue()));
		} else {
			colorDialogButton.setRGB(null);
		}
	}

	@Override
	public void readFromControl() {
		// TODO: What about disposing the color resource
		Color color = colorDialogButton.getColor();
		CssColor col = null;
		// A button with no color leaves col null, so the field is set to null.
		if (color != null) {
			col = new CssColor(color.getRed(), color.getGreen(), color.getBlue());
		}
		UIField<CssColor> field = (UIField<CssColor>) getField();
		field.setValue(col);
	}

}
