package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;

/**
 * A field allowing to select a value for a boolean field.
 * The boolean value is presented by a checkbox.
 */
public class SwtCheckField extends SwtField {

  /** Notify about changes collected according to this filed. */
  private int events = MODIFY | FOCUS_OUT;

  /**
   * events is MODIFY | FOCUS_OUT, so attach registers both the selection and the focus-lost
   * listener.
   */
  private SelectionListener modifyListener;
  private FocusListener focusListener;

  private Button checkButton;

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------

  @Override
  public Control createFieldControl(Composite composite) {
    checkButton = new Button(composite, SWT.CHECK);
    // Binding happens right after the button exists, because attach adds listeners to it; a
    // non-Boolean field throws here before any control is returned.
    attach();
    return checkButton;
  }

  //-----------------------------------------------------------------------------------------------
  // Accessors
  //-----------------------------------------------------------------------------------------------

  /** Return SWT button used by control field. */
  public Button getSWTButton() {
    return checkButton;
  }

  /** Return checked state of the check button. */
  @Override
  public boolean isChecked() {
    return checkButton.getSelection();
  }

  /**
   * Set checked state of the check button.
   * 
   * @param checked new state of check button
   */
  @Override
  public void setChecked(boolean checked) {
    checkButton.setSelection(checked);
  }

  //-----------------------------------------------------------------------------------------------
  // Binding to a field
  //-----------------------------------------------------------------------------------------------

  void attach() {
    // Only fields whose object type is exactly Boolean.class are accepted.
    if (getField().getTypeInfo().getObjectType() != Boolean.class) {
      throw new IllegalArgumentException("A control field with type check can only be bound to a boolean field");
    }

    if ((events & MODIFY) != 0) {
      modifyListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          onChange();
        }
      };
      checkButton.addSelectionListener(modifyListener);
    }
    if ((events & FOCUS_OUT) != 0) {
      focusListener = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          onChange();
        }
      };
      checkButton.addFocusListener(focusListener);
    }
  }

  //-----------------------------------------------------------------------------------------------
  // Value handling
  //-----------------------------------------------------------------------------------------------

  @Override
  public void writeToControl() {
    // A null value shows as unchecked.
    Boolean value = (Boolean) getField().getValue();
    setChecked(Boolean.TRUE.equals(value));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void readFromControl() {
    UIField<Boolean> field = (UIField<Boolean>) getField();
    // The checked state is boxed to Boolean before being written to the field.
    field.setValue(isChecked());
  }

}
