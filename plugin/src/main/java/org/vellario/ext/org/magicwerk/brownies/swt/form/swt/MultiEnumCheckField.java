package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;

/**
 * A field allowing to select a value for a multi enum field.
 * The different multi enum values are presented by check buttons.
 */
public class MultiEnumCheckField extends SwtField {

  private Button[] buttons;
  private SelectionListener selectionListener;

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------

  @Override
  public Control[] createFieldControls(Composite composite) {
    List<String> items = getField().getEnumTexts();

    // One check button per enum text; the texts themselves are assigned in attach.
    buttons = new Button[items.size()];
    for (int i = 0; i < items.size(); i++) {
      buttons[i] = new Button(composite, SWT.CHECK);
    }
    // Binding happens once the buttons exist, as in SwtCheckField.
    attach();

    return buttons;
  }

  //-----------------------------------------------------------------------------------------------
  // Binding to a field
  //-----------------------------------------------------------------------------------------------

  public void attach() {
    UIField<?> field = getField();
    // Only classes that MultiEnumHelper recognizes as multi enum types are accepted.
    if (!MultiEnumHelper.isMultiEnumClass(field.getTypeInfo().getClassType())) {
      throw new IllegalArgumentException("A control field with type radio can only be bound to a enum field");
    }

    List<String> items = field.getEnumTexts();
    // Buttons and enum texts are matched by position, so their counts must agree.
    if (items.size() != buttons.length) {
      throw new IllegalArgumentException();
    }
    // One shared listener instance so that detach can remove it from every button.
    selectionListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onChange();
      }
    };
    for (int i = 0; i < items.size(); i++) {
      Button button = buttons[i];
      button.setText(items.get(i));
      button.addSelectionListener(selectionListener);
    }
  }

  public void detach() {
    for (Button button : buttons) {
      button.removeSelectionListener(selectionListener);
    }
  }

  //-----------------------------------------------------------------------------------------------
  // Value handling
  //-----------------------------------------------------------------------------------------------

  @Override
  public void writeToControl() {
    setText(getField().getAsString());
  }

  @Override
  public void readFromControl() {
    getField().setFromString(getText());
  }

  //-----------------------------------------------------------------------------------------------
  // Accessors
  //-----------------------------------------------------------------------------------------------

  /** 
   * Get selected values as a string usually containing the selected enum texts
   * separated by a comma ("text1,text2").
   * 
   * @return multi enum value of the buttons
   */
  @Override
  public String getText() {
    int size = buttons.length;
    // The array is sized for all buttons but only the first pos slots are filled; e.g. with three
    // buttons and only the second checked, join receives {"b", null, null}.
    String[] strings = new String[size];
    int pos = 0;
    for (int i = 0; i < size; i++) {
      Button button = buttons[i];
      if (button.getSelection()) {
        strings[pos] = button.getText();
        pos += 1;
      }
    }

    return MultiEnumHelper.join(strings);
  }

  /** 
   * Checks the buttons that correspond to elements in the given string.
   * The string usually contains enum texts separated by a comma ("text1,text2").
   * 
   * @param text string with multi enum value
   */
  @Override
  public void setText(String text) {
    String[] strs = MultiEnumHelper.split(text);
    // Every button is set, checked or unchecked, so the previous selection is fully replaced;
    // parts of the text matching no button are ignored.
    for (Button button : buttons) {
      boolean selected = false;
      for (String str : strs) {
        if (button.getText().equals(str)) {
          selected = true;
          break;
        }
      }
      button.setSelection(selected);
    }
  }
}
