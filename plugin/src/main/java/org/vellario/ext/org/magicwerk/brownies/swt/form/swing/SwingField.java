/*
 * Adapts a WidgetField to Swing. A form panel is unwrapped to its JPanel, and then an optional
 * name label, the field's control or controls, and an optional validity label are added to it in
 * that order. After that, the field is attached to this widget. Subclasses supply the controls by
 * overriding createFieldControl or createFieldControls, and the resulting list drives editable
 * toggling and validity tooltips. writeToValid reads the field's validity and gives the same
 * tooltip to every created label and control, plus an ok or error icon on the validity label.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swing;

import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIPanel;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetField;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public abstract class SwingField extends WidgetField {

	private static final Logger LOG = LoggerFactory.getLogger(SwingField.class);

	// // INIT
	// // --------------------------------------------------------------------

	@Override
	public void createContents(UIPanel canvas) {
		// The panel must be a SwingPanel, otherwise the cast throws ClassCastException.
		createContents(((SwingPanel) canvas).getPanel());
	}

	// // VALID
	// // --------------------------------------------------------------------

	// TODO: is this needed or handled generically
	@Override
	public void writeToValid() {
		ImageIcon image;
		String toolTip;
		UIField<?> field = getField();
		// A valid value clears every tooltip by setting null, while an invalid one shows the
		// field's error message on all of them.
		if (field.isValidValue()) {
			toolTip = null;
			image = SwingResources.okImage;
		} else {
			toolTip = field.getErrorMessage();
			image = SwingResources.errImage;
		}

		JLabel nameLabel = getNameLabel();
		if (nameLabel != null) {
			nameLabel.setToolTipText(toolTip);
		}
		for (JComponent control : getFieldControls()) {
			control.setToolTipText(toolTip);
		}
		JLabel validLabel = getValidLabel();
		if (validLabel != null) {
			validLabel.setToolTipText(toolTip);
			validLabel.setIcon(image);
		}
	}

	// // INTERNAL ACCESS
	// // --------------------------------------------------------------------

	public List<JComponent> getFieldControls() {
		// This is an unchecked view of the stored controls; each element is a JComponent because
		// createField fills the list from a JComponent array.
		return (List<JComponent>) (List<?>) fieldControls;
	}

	@Override
	public JLabel getNameLabel() {
		return (JLabel) super.getNameLabel();
	}

	@Override
	public JLabel getValidLabel() {
		return (JLabel) super.getValidLabel();
	}

	// // CREATE CONTENTS
	// // --------------------------------------------------------------------

	public void createContents(JPanel composite) {
		// Order matters here: SwingForm lays out children by position, so the label, the control
		// and the validity label must be added in this sequence.
		if (getForm().hasNameLabel()) {
			createLabel(composite);
		}
		createField(composite);
		if (getForm().hasValidLabel()) {
			createValid(composite);
		}
		getField().attach(this);
	}

	public void createLabel(JPanel composite) {
		JLabel nameLabel = new JLabel();
		composite.add(nameLabel);
		nameLabel.setText(UIForm.getLabelText(getField()));
		setNameLabel(nameLabel);
	}

	public void createValid(JPanel composite) {
		JLabel validLabel = new JLabel();
		composite.add(validLabel);
		setValidLabel(validLabel);
	}

	public void createField(JPanel composite) {
		JComponent control = createFieldControl(composite);
		JComponent[] controls;
		// A single control from createFieldControl takes precedence; createFieldControls is only
		// asked when that returns null.
		if (control != null) {
			controls = new JComponent[] { control };
		} else {
			controls = createFieldControls(composite);
		}
		fieldControls = GapList.create((Object[]) controls);
	}

	protected JComponent createFieldControl(JPanel parent) {
		return null;
	}

	protected JComponent[] createFieldControls(JPanel parent) {
		return null;
	}

	// // ACTIONS
	// // --------------------------------------------------------------------

	@Override
	public void setEditable(boolean editable) {
		for (Object fc : fieldControls) {
			JComponent control = (JComponent) fc;
			control.setEnabled(editable);
		}
	}

}
