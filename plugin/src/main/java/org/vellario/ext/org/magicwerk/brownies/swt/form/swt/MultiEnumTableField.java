package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.vellario.ext.org.magicwerk.brownies.core.validator.MultiEnumHelper;

/**
 * A field allowing to select a value for a multi enum field.
 * The different enum values are presented by checkable table items.
 */
public class MultiEnumTableField extends SwtField {

  /**
   * Created with SWT.CHECK, so each item carries the checkbox read by getText and written by
   * setText.
   */
  private Table swtTable;

  /** Notify about changes collected according to this filed: a checked item (SELECTION) by default. */
  private int events = SELECTION;

  private SelectionListener selectionListener;
  private FocusListener focusListener;

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------

  @Override
  public Control createFieldControl(Composite composite) {
    swtTable = new Table(composite, SWT.CHECK);
    // Binding happens once the table exists, as in SwtCheckField.
    attach();
    return swtTable;
  }

  //-----------------------------------------------------------------------------------------------
  // Accessors
  //-----------------------------------------------------------------------------------------------

  public Table getSWTTable() {
    return swtTable;
  }

  /** 
   * Get selected items as a string containing the selected items
   * separated by a comma ("text1,text2").
   * 
   * @return multi enum value of the table
   */
  @Override
  public String getText() {
    int size = swtTable.getItemCount();
    // Sized for all items, only the first pos slots are filled; e.g. with items a, b, c and only c
    // checked, join receives {"c", null, null}.
    String[] strings = new String[size];
    int pos = 0;
    for (int i = 0; i < size; i++) {
      TableItem item = swtTable.getItem(i);
      if (item.getChecked()) {
        strings[pos] = item.getText();
        pos += 1;
      }
    }

    return MultiEnumHelper.join(strings);
  }

  /** 
   * Checks the items whose text corresponds to an element in the given string
   * and unchecks all others.
   * 
   * @param text string with multi enum value
   */
  @Override
  public void setText(String text) {
    // Items not named in the text are unchecked; names without a matching item are ignored.
    String[] strs = MultiEnumHelper.split(text);
    int size = swtTable.getItemCount();
    for (int i = 0; i < size; i++) {
      TableItem item = swtTable.getItem(i);
      String str = item.getText();

      // Search if string matches an element to be selected
      boolean checked = false;
      for (String s : strs) {
        if (s.equals(str)) {
          checked = true;
          break;
        }
      }
      item.setChecked(checked);
    }
  }

  /** Set items of table. */
  @Override
  public void setItems(List<String> items) {
    // Items are appended and existing ones are kept, so a second call adds another row for each
    // text.
    for (String item : items) {
      TableItem i = new TableItem(swtTable, SWT.NONE);
      i.setText(item);
    }
  }

  //-----------------------------------------------------------------------------------------------
  // Binding to a field
  //-----------------------------------------------------------------------------------------------

  public void attach() {
    List<String> items = getField().getEnumTexts();
    // A null list of enum texts leaves the table unchanged.
    if (items != null) {
      setItems(items);
    }

    // The SELECTION bit of events adds a selection listener and FOCUS_OUT a focus-lost listener,
    // each calling onChange; with neither bit set no listener is added.
    if ((events & SELECTION) != 0) {
      selectionListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          onChange();
        }
      };
      swtTable.addSelectionListener(selectionListener);
    }
    if ((events & FOCUS_OUT) != 0) {
      focusListener = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          onChange();
        }
      };
      swtTable.addFocusListener(focusListener);
    }
  }

  public void detach() {
    // References are cleared so a repeated detach does nothing and a later attach can register
    // fresh listeners.
    if (selectionListener != null) {
      swtTable.removeSelectionListener(selectionListener);
      selectionListener = null;
    }
    if (focusListener != null) {
      swtTable.removeFocusListener(focusListener);
      focusListener = null;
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

}
