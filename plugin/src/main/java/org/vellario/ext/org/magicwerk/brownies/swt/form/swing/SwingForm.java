/*
 * Builds a Swing form on a JPanel wrapped in a SwingPanel, giving the panel a MigLayout when it
 * has none. renderControls replaces that layout with a three-column fill layout and renders each
 * control in turn. After each one, it marks the last two children added so that the second-to-last
 * grows horizontally and the last ends the row. getWidgetControl picks the widget for each
 * control: actions map to a button action, and fields map to a class looked up from their type or,
 * when none is found, to a text field.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swing;

import java.awt.Component;
import java.util.List;
import java.util.TimerTask;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIAction;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIControl;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetControl;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtButtonAction;

public class SwingForm extends UIForm {

	public SwingForm() {
		super(null, null);
	}

	/**
	 * Constructor.
	 * 
	 */
	public SwingForm(JPanel panel) {
		this(null, panel);
	}

	/**
	 * Constructor.
	 * 
	 */
	public SwingForm(SwingForm form, JPanel panel) {
		// With a null panel the form has no SwingPanel and initPanel is skipped, so setPanel must
		// supply one before rendering.
		super(form, panel != null ? new SwingPanel(panel) : null);
		if (panel != null)
			initPanel(panel);
	}

	public void setPanel(JPanel panel) {
		setPanel(new SwingPanel(panel));
		initPanel(panel);
	}

	void initPanel(JPanel panel) {
		// Init panel
		if (panel.getLayout() == null) {
			MigLayout layout = new MigLayout();
			panel.setLayout(layout);
		}
	}

	@Override
	public SwingPanel getPanel() {
		return (SwingPanel) super.getPanel();
	}

	// // CREATE
	// // --------------------------------------------------------------------

	@Override
	public void disposeControls() {

	}

	@Override
	public void renderControls() {
		SwingPanel allPanel = getPanel();
		JPanel panel = allPanel.getPanel();
		MigLayout layout = new MigLayout("fill", "[][grow][]", "");
		panel.setLayout(layout);

		List<UIControl> controls = getControls();
		int size = controls.size();
		for (int i = 0; i < size; i++) {
			UIControl control = controls.get(i);
			renderControl(control);
			Component[] children = panel.getComponents();
			// Only the last two children are touched, so each rendered control must leave at least
			// two components in the panel. With a name label, control and validity label, the
			// control gets growx and the validity label wraps.
			layout.setComponentConstraints(children[children.length - 2], "growx");
			layout.setComponentConstraints(children[children.length - 1], "wrap");
		}
	}

	@Override
	public WidgetControl getWidgetControl(UIControl control) {
		WidgetField f;
		if (control instanceof UIAction) {
			return new SwtButtonAction();
		} else if (control instanceof UIField) {
			UIField<?> field = (UIField<?>) control;

			Type<?> type = field.getTypeInfo();
			f = null;
			Class<? extends WidgetField> fieldClass = getFieldClass(type);
			// TODO: handling of unknown types do not fit in here
			if (fieldClass != null) {
				f = ReflectTools.create(fieldClass);
			} else {
				f = new SwingTextField();
			}
			return f;
		} else
			throw new AssertionError();
	}

	@Override
	public TimerTask getChangeObserver() {
		return null;
	}
}
