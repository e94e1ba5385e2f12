/*
 * Date text field that pairs its text control with a calendar helper built from the field type's
 * converter, and enables or disables that helper along with the text.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.time.ZonedDateTime;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.vellario.ext.org.magicwerk.brownies.core.function.IConverter;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.swt.widgets.TextWithCalendar;

/**
 * Implementation of a text field for a SwtForm.
 */
public class DateField extends SwtTextField {

	// // ATTRIBUTES
	// --------------------------------------------------------------------

	private Text dateText;
	private TextWithCalendar calendar;

	// // CONTROLS
	// --------------------------------------------------------------------

	@Override
	public Control createFieldControl(Composite composite) {
		Type<?> type = getField().getTypeInfo();
		// Assumes the field type's converter handles ZonedDateTime; the cast is unchecked.
		IConverter<ZonedDateTime> converter = (IConverter<ZonedDateTime>) type.getConverter();

		// Created by the base class, so that edits reach the field
		dateText = (Text) super.createFieldControl(composite);

		calendar = new TextWithCalendar(dateText, converter);

		// The text is registered again as the base class's text control after the calendar has
		// taken it.
		setSwtText(dateText);

		return dateText;
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// Requires createFieldControl to have run, since calendar is only set there; the base
		// editability is applied first.
		calendar.setEnabled(editable);
	}

}
