package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * Implementation of a list box which displays the values of an enumeration. By default, no value is selected.
 */
public class EnumListField extends SwtField {

	// // ATTRIBUTES
	// --------------------------------------------------------------------

	private List swtList;
	// Selections and focus loss are supported, selections are enabled by default
	private int events = SELECTION;
	/**
	 * Listeners exist only when their bit is set; with the default SELECTION only the selection listener.
	 */
	private SelectionListener selectionListener;
	private FocusListener focusListener;

	// // FRAMEWORK
	// --------------------------------------------------------------------

	@Override
	public Control createFieldControl(Composite composite) {
		// SINGLE allows at most one selection, so the selection index names the only choice.
		swtList = new List(composite, SWT.SINGLE | SWT.BORDER);

		// No enum texts leaves the list empty.
		java.util.List<String> items = getField().getEnumTexts();
		if (items != null) {
			setItems(items);
		}

		if ((events & SELECTION) != 0) {
			selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					onChange();
				}
			};
			swtList.addSelectionListener(selectionListener);
		}

		if ((events & FOCUS_OUT) != 0) {
			focusListener = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					onChange();
				}
			};
			swtList.addFocusListener(focusListener);
		}

		return swtList;
	}

	// // INTERNAL ACCESS
	// --------------------------------------------------------------------

	public List getSWTList() {
		return this.swtList;
	}

	// // VALUE
	// --------------------------------------------------------------------

	@Override
	public String getText() {
		int selIndex = swtList.getSelectionIndex();
		// No selection reads back as null and is passed as such to setFromString.
		if (selIndex == -1)
			return null;
		return swtList.getItem(selIndex);
	}

	@Override
	public void setText(String text) {
		// Exact match by linear search; with duplicates the first wins. The empty text of no value
		// leaves nothing selected.
		if (text.isEmpty()) {
			swtList.deselectAll();
			return;
		}
		int size = swtList.getItemCount();
		for (int i = 0; i < size; i++) {
			if (swtList.getItem(i).equals(text)) {
				swtList.select(i);
				return;
			}
		}
		// Text not in the list, including null, throws, so writeToControl fails for such a value.
		throw new IllegalArgumentException("Invalid text for enum: " + text);
	}

	@Override
	public java.util.List<String> getItems() {
		return GapList.create(swtList.getItems());
	}

	@Override
	public void setItems(java.util.List<String> items) {
		// Unlike the combo field, nothing is reselected after the items are replaced.
		swtList.setItems(items.toArray(new String[items.size()]));
	}

	// // CONVERSION
	// --------------------------------------------------------------------

	@Override
	public void writeToControl() {
		setText(getField().getAsString());
	}

	@Override
	public void readFromControl() {
		getField().setFromString(getText());
	}

}
