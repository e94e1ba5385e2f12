/*
 * Binds a form field to a single SWT Text. createFieldControl builds the Text with the configured
 * style and, according to the event flags, attaches listeners that call onChange on each edit or
 * on focus loss, plus an Enter-key handler for an optional default action. Values move from the
 * field to the text in writeToControl and back in readFromControl as strings, while writeToValid
 * tints the background for invalid values. setStyle and setDefaultAction return this for chaining
 * and take effect only when called before createFieldControl.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.ColorTools;
import org.vellario.ext.org.magicwerk.brownies.swt.TextTools;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIAction;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;

public class SwtTextField extends SwtField {
	/**
	 * When true, writeToValid paints invalid values with INVALID_COLOR and clears the colour for
	 * valid ones.
	 */
	private boolean markInvalid = true;
	/** Event flags: MODIFY listens to modifications, FOCUS_OUT listens to focus changes */
	private int events = MODIFY | FOCUS_OUT;
	private int style = SWT.BORDER;
	/**
	 * Read only by the focus listener, so it has no effect unless FOCUS_OUT is in events.
	 */
	private boolean selectOnFocus = false;
	private UIAction defaultAction;

	private Text swtText;
	private ModifyListener modifyListener;
	private FocusListener focusListener;

	//----------------------------------------------------------------------
	// Control
	//----------------------------------------------------------------------
	@Override
	public Control createFieldControl(Composite composite) {
		// style is read only here, so calling setStyle after creation leaves this text unchanged.
		swtText = new Text(composite, style);

		// Both flags are set by default, so onChange runs on every keystroke and again when focus
		// leaves.
		if ((events & MODIFY) != 0) {
			modifyListener = new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					onChange();
				}
			};
			swtText.addModifyListener(modifyListener);
		}
		if ((events & FOCUS_OUT) != 0) {
			focusListener = new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					if (selectOnFocus) {
						swtText.selectAll();
					}
				}

				@Override
				public void focusLost(FocusEvent e) {
					onChange();
				}
			};
			swtText.addFocusListener(focusListener);
		}

		// Checked once at creation; a default action set afterwards is never attached.
		if (defaultAction != null) {
			TextTools.setOnEnterPressed(swtText, new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					defaultAction.execute();
				}
			});
		}

		return swtText;
	}

	public SwtTextField setDefaultAction(UIAction defaultAction) {
		this.defaultAction = defaultAction;
		return this;
	}

	public SwtTextField setStyle(int style) {
		this.style = style;
		return this;
	}

	/**
	 * Lets subclasses supply their own Text; every accessor below dereferences swtText, so it must
	 * be set before they are used.
	 */
	protected void setSwtText(Text text) {
		swtText = text;
	}

	public Text getSwtText() {
		return swtText;
	}

	@Override
	public String getText() {
		return swtText.getText();
	}

	@Override
	public void setText(String text) {
		swtText.setText(text);
	}

	@Override
	public void writeToControl() {
		UIField<?> field = getField();
		String text = field.getAsString();
		// Rewriting identical text would reset the caret while the user is typing.
		if (!text.equals(swtText.getText())) {   // avoid cursor jump
			swtText.setText(text);
		}
	}

	@Override
	public void writeToValid() {
		super.writeToValid();
		// Marked here: validity also changes while the user types, when update skips writeToControl.
		if (markInvalid) {
			// Passing null restores the platform's default background.
			CssColor col = getField().isValidValue() ? null : INVALID_COLOR;
			setBackgroundColor(col);
		}
	}

	public void setBackgroundColor(CssColor color) {
		Color col = null;
		if (color != null) {
			col = ColorTools.createColor(color);
		}
		swtText.setBackground(col);
	}

	@Override
	public void readFromControl() {
		getField().setFromString(swtText.getText());
	}

	@Override
	public void select() {
		swtText.selectAll();
		swtText.setFocus();
	}

	@Override
	public void setEditable(boolean editable) {
		// Only editability changes; the Text stays enabled and can still take focus and be
		// selected.
		swtText.setEditable(editable);
	}
}
