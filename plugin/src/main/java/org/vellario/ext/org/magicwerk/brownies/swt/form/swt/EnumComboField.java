/*
 * Read-only drop-down combo listing an enumeration's texts, reporting changes through onChange.
 * The events mask decides which of the selection, focus-loss and modify listeners are attached
 * when the control is created. Values move as strings: the field's string form sets the combo
 * text, and the combo text is parsed back into the field.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * Implementation of a combo box which displays the values of an enumeration.
 */
public class EnumComboField extends SwtField {

	// // ATTRIBUTES
	// --------------------------------------------------------------------

	private Combo swtCombo;
	// Listen to selections; focus loss and modifications are also supported
	private int events = SELECTION;
	boolean ignoreModify;
	private SelectionListener selectionListener;
	private FocusListener focusListener;
	private ModifyListener modifyListener;

	// // FRAMEWORK
	// --------------------------------------------------------------------

	@Override
	public Control createFieldControl(Composite composite) {
		// READ_ONLY restricts input to the listed items.
		swtCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);

		List<String> items = getField().getEnumTexts();
		// With no enumeration texts, the combo is left empty.
		if (items != null) {
			setItems(items);
		}

		// By default only selection is on; focus loss and modification need the events
		// mask changed.
		if ((events & SELECTION) != 0) {
			selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					onChange();
				}
			};
			swtCombo.addSelectionListener(selectionListener);
		}

		if ((events & FOCUS_OUT) != 0) {
			focusListener = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					onChange();
				}
			};
			swtCombo.addFocusListener(focusListener);
		}

		if ((events & MODIFY) != 0) {
			modifyListener = new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					onChange();
				}
			};

			swtCombo.addModifyListener(modifyListener);
		}

		return swtCombo;
	}

	// // INTERNAL ACCESS
	// --------------------------------------------------------------------

	public Combo getSWTCombo() {
		return this.swtCombo;
	}

	// // VALUE
	// --------------------------------------------------------------------

	@Override
	public String getText() {
		return swtCombo.getText();
	}

	@Override
	public void setText(String text) {
		swtCombo.setText(text);
	}

	@Override
	public List<String> getItems() {
		return GapList.create(swtCombo.getItems());
	}

	@Override
	public void setItems(List<String> items) {
		// Replacing the items loses the old selection, so the field's current value is looked up
		// and reselected afterwards.
		swtCombo.setItems(items.toArray(new String[items.size()]));

		// Select current item
		String val = getField().getAsString();
		int index = items.indexOf(val);
		// A value not among the items leaves nothing selected; for example, "C" with items [A, B]
		// selects nothing, while "B" selects index 1.
		if (index != -1) {
			swtCombo.select(index);
		}
	}

	// // CONVERSION
	// --------------------------------------------------------------------

	@Override
	public void writeToControl() {
		// Assigns the field's string form as the combo text.
		setText(getField().getAsString());
	}

	@Override
	public void readFromControl() {
		// Reads the combo's current text back into the field through its string parser.
		getField().setFromString(getText());
	}

	// // STATE
	// ----------------------------------------------------------------

	@Override
	public void select() {
		// Only focuses the combo; there is no editable text to select.
		swtCombo.setFocus();
	}
}
