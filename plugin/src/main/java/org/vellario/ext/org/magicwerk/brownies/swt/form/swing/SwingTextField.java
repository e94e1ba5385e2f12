/*
 * Swing text field widget. createFieldControl adds a JTextField to the panel with any layout
 * constraint set earlier, and installs listeners so that both text edits and focus loss call
 * onChange. Values move as strings: they are written from the field's string form and read back
 * through its string parser.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implementation of a text field for a UIForm.
 */
public class SwingTextField extends SwingField {

	// // ATTRIBUTES
	// --------------------------------------------------------------------

	private JTextField swingText;
	// Listen to modifications and focus loss
	private int events = MODIFY | FOCUS_OUT;
	private DocumentListener modifyListener;
	private FocusListener focusListener;

    /**
     * This is the layout constraint passed on add; it only takes effect if setLayout runs before
     * createFieldControl.
     */
    private String layout;

	// // INIT
	// --------------------------------------------------------------------

	@Override
	public JComponent createFieldControl(JPanel composite) {
		swingText = new JTextField();
		composite.add(swingText, layout);
		// Listeners are attached right after creation because attach dereferences swingText.
		attach();
		return swingText;
	}
	
	protected void setSwingText(JTextField text){
		swingText=text;
	}

	// // INTERNAL ACCESS
	
	/**
	 * Returns the {@link JTextField}
	 * @return the text field
	 */
	public JTextField getSwingText() {
		return swingText;
	}

	// // VALUE
	// --------------------------------------------------------------------

	@Override
	public String getText() {
		return swingText.getText();
	}

	@Override
	public void setText(String text) {
		swingText.setText(text);
	}

	// // LISTENER
	// --------------------------------------------------------------------

	void attach() {
		if ((events & MODIFY) != 0) {
			// All three document callbacks route to onChange, so every insertion, removal or
			// attribute change reports a modification.
			modifyListener = new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					update();
				}

				void update() {
					onChange();
				}
			};

			swingText.getDocument().addDocumentListener(modifyListener);
		}

		if ((events & FOCUS_OUT) != 0) {
			focusListener = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					onChange();
				}
			};

			swingText.addFocusListener(focusListener);
		}
	}

	// // CONVERSION
	// --------------------------------------------------------------------

	/**
	 * Writes the value of the field to the text control.
	 */
	@Override
	public void writeToControl() {
		String text = getField().getAsString();
		// Skips setText when the text already matches, so no document events, and therefore no
		// onChange calls, fire for an unchanged value.
		if (!text.equals(swingText.getText())) {
			swingText.setText(text);
		}
	}

	/**
	 * Writes the value of the text control to the field.
	 */
	@Override
	public void readFromControl() {
		getField().setFromString(swingText.getText());
	}

	// // STATE
	// ----------------------------------------------------------------

	@Override
	public void select() {
		swingText.selectAll();
		// Selecting all before focusing lets typing replace the current text.
		swingText.requestFocus();
	}

	@Override
	public void setEditable(boolean editable) {
		// Unlike the base class, which disables the controls, this keeps the text field enabled
		// but read-only.
		swingText.setEditable(editable);
	}

	@Override
	public void setLayout(String layout) {
		this.layout=layout;
		
	}
}
