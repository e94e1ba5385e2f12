/*
 * Renders a UILabel as a plain SWT Label showing the label's text; it holds no value, so editing
 * and selection do nothing and layout data goes straight to the label.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UILabel;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIPanel;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetControl;

public class SwtLabel extends WidgetControl {

	Label label;

	public Label getLabel() {
		return label;
	}

	public void createContents(Composite parent) {
		// SwtForm.getWidgetControl creates this widget only for UILabel controls, which this cast
		// relies on.
		UILabel uiLabel = (UILabel) getControl();
		label = new Label(parent, SWT.NONE);
		label.setText(uiLabel.getLabel());
	}

	@Override
	public void createContents(UIPanel panel) {
		SwtPanel swtCanvas = (SwtPanel) panel;
		createContents(swtCanvas.getComposite());
	}

	@Override
	public void setEditable(boolean editable) {
		// Nothing to do
	}

	@Override
	public void setLayout(String layout) {
		// label is null until createContents has run.
		label.setLayoutData(layout);
	}

	@Override
	public void select() {
		// Nothing to do
	}
}
