/*
 * Shows an enum-typed form field as a group of radio buttons, one per enum text, laid out by
 * ButtonGroup with vertical, fill defaults. createFieldControls builds the group, then attach
 * labels each button and hooks one shared listener that calls onChange. The value moves as a
 * string: writeToControl selects the button whose text equals the field's string, and
 * readFromControl passes the selected button's text to setFromString.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;

/**
 * A field allowing to select a value for an enum field.
 * The different enum values are presented by group of radio buttons.
 */
public class EnumRadioField extends SwtField {

  private ControlGroup.Direction direction = ControlGroup.Direction.VERTICAL;
  private ControlGroup.Align align = ControlGroup.Align.FILL;

  private Composite composite;
  private List<Button> buttons;
  private SelectionListener selectionListener;

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------

  @Override
  public Control[] createFieldControls(Composite parent) {
    List<String> items = getField().getEnumTexts();

    ButtonGroup tbg = new ButtonGroup(items, SWT.RADIO);
    tbg.setAlign(align);
    tbg.setDirection(direction);
    tbg.createContents(parent);

    buttons = tbg.getButtons();
    composite = tbg.getComposite();

    // Binding happens once the buttons exist, as in SwtCheckField.
    attach();
    // Each button becomes a field control; SwtField.createFieldWidget adds a dispose listener to
    // each, so disposing any one button clears hasContents.
    return buttons.toArray(new Control[0]);
  }

  //-----------------------------------------------------------------------------------------------
  // Binding to a field
  //-----------------------------------------------------------------------------------------------

  public void attach() {
    UIField<?> field = getField();
    // Only enum class types pass; any other type is rejected before buttons are labelled or
    // listeners added.
    if (!field.getTypeInfo().getClassType().isEnum()) {
      throw new IllegalArgumentException("A control field with type radio can only be bound to a enum field");
    }

    List<String> items = field.getEnumTexts();
    // The index loop below needs one button per text; for example, three texts and two buttons
    // throw here.
    if (items.size() != buttons.size()) {
      throw new IllegalArgumentException();
    }
    // One listener instance serves all buttons, so detach can remove it from each through a single
    // reference.
    selectionListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onChange();
      }
    };
    for (int i = 0; i < items.size(); i++) {
      Button button = buttons.get(i);
      // Button i shows enum text i, and getText and setText compare against this text, so it is
      // the string exchanged with the field.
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

  @Override
  public String getText() {
    for (Button button : buttons) {
      if (button.getSelection()) {
        return button.getText();
      }
    }
    // Reached when no button is selected, for example before writeToControl has run, so
    // readFromControl throws too.
    throw new IllegalArgumentException();
  }

  @Override
  public void setText(String text) {
    // Matching is by exact button text, i.e. the enum text; the other buttons are deselected, and a
    // text without a matching button throws.
    for (Button button : buttons) {
      if (button.getText().equals(text)) {
        buttons.forEach(b -> b.setSelection(b == button));
        return;
      }
    }
    throw new IllegalArgumentException();
  }
}
