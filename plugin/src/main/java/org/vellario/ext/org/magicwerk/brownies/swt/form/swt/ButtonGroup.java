/*
 * Creates one SWT button per text, all with the same style, for the control-group layout to
 * arrange.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * Group of n buttons.
 */
public class ButtonGroup extends ControlGroup {

	// // ATTRIBUTES
	// // --------------------------------------------------------------------

	private List<String> texts;
	private int style;

	// // INIT
	// // --------------------------------------------------------------------

	public ButtonGroup(List<String> texts, int style) {
		this.texts = GapList.create(texts);
		this.style = style;
	}

	// // INTERFACE
	// // --------------------------------------------------------------------

	@Override
	public int getNumControls() {
		// The button count is fixed by the number of texts given at construction.
		return texts.size();
	}

	public List<Button> getButtons() {
		// This is null until createContents has run; button i carries text i because controls are
		// created in index order.
		return (List<Button>) (List<?>) getControls();
	}

	@Override
	public Control createControl(Composite parent, int index) {
		Button button = new Button(parent, style);
		button.setText(texts.get(index));
		return button;
	}

}
