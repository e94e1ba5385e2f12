/*
 * Shows an enum-typed form field as a row of toggle buttons, one per enum text, of which at most
 * one stays selected. Direction and alignment come from the chained setters and are read only when
 * createFieldControls builds the ButtonGroup, so they must be set before that. Listeners are added
 * in createContents after the superclass call, which has already built the buttons through
 * createFieldControls. Values move as strings: the selected button's text is read back, and an
 * exact text match selects a button.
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
import org.eclipse.swt.widgets.Label;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * A field allowing to select a value for an enum field.
 * The different enum values are presented by group of buttons with TOGGLE style.
 */
public class EnumToggleField extends SwtField {

  private ControlGroup.Direction direction = ControlGroup.Direction.HORIZONTAL;
  private ControlGroup.Align align = ControlGroup.Align.FILL;

  private Composite composite;
  private List<Button> buttons;
  private SelectionListener selectionListener;

  //-----------------------------------------------------------------------------------------------
  // Misc
  //-----------------------------------------------------------------------------------------------

  public ControlGroup.Direction getDirection() {
    return direction;
  }

  /**
   * Returns this for chaining; has no effect once createFieldControls has run.
   */
  public EnumToggleField setDirection(ControlGroup.Direction direction) {
    this.direction = direction;
    return this;
  }

  public ControlGroup.Align getAlign() {
    return align;
  }

  public EnumToggleField setAlign(ControlGroup.Align align) {
    this.align = align;
    return this;
  }

  public Composite getComposite() {
    return composite;
  }

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------

  @Override
  public Control[] createFieldControls(Composite composite) {
    List<String> items = getField().getEnumTexts();

    ButtonGroup tbg = new ButtonGroup(GapList.create(items), SWT.TOGGLE);
    tbg.setAlign(align);
    tbg.setDirection(direction);
    tbg.createContents(composite);

    buttons = tbg.getButtons();
    this.composite = tbg.getComposite();

    return buttons.toArray(new Control[0]);
  }

  /**
   * Toggle buttons do not exclude each other, so this enforces single selection; passing null, or
   * a button not in the list, deselects all.
   */
  void setSelection(Button select) {
    for (Button button : buttons) {
      button.setSelection(button == select);
    }
  }

  @Override
  public void createContents(Composite composite) {
    // Builds labels and buttons first; buttons is null until then, so the loop below depends on
    // this order.
    super.createContents(composite);

    selectionListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Clicking the already selected toggle flips it off in SWT; reselecting the source turns
        // it back on, so a click cannot clear the selection.
        setSelection((Button) e.getSource());
        EnumToggleField.this.onChange();
      }
    };
    List<String> items = getField().getEnumTexts();
    for (int i = 0; i < items.size(); i++) {
      Button button = buttons.get(i);
      button.setText(items.get(i));
      button.addSelectionListener(selectionListener);
    }

    Label label = getValidLabel();
    // Null when the form has no validation label, since SwtField.createContents creates one only
    // when hasValidLabel is true.
    if (label != null) {
      label.setLayoutData("cell 2 0");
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
    // No toggle is selected after creation until writeToControl or a click selects one, so reading
    // earlier throws.
    throw new IllegalArgumentException();
  }

  @Override
  public void setText(String text) {
    for (Button button : buttons) {
      if (button.getText().equals(text)) {
        setSelection(button);
        return;
      }
    }
    // No button text equals the given text; the current selection is left unchanged.
    throw new IllegalArgumentException();
  }
}
