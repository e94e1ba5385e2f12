/*
 * Edits a multi-enum field through a text control from SwtTextField, with a MultiCombo helper
 * built over that text and the field's enum texts. setEditable and both value transfer methods
 * have empty bodies, so they neither change the enabled state nor copy values between field and
 * text.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.swt.widgets.MultiCombo;

public class MultiEnumComboField extends SwtTextField {

  MultiCombo multiCombo;

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------

  @Override
  public Control createFieldControl(Composite composite) {
    // The superclass control is cast to Text, so it must create a Text or this throws
    // ClassCastException.
    Text text = (Text) super.createFieldControl(composite);
    GapList<String> texts = GapList.create(getField().getEnumTexts());
    multiCombo = new MultiCombo(text, texts);
    // Only the Text is returned, so it is the field's single control and getSwtControl works.
    return text;
  }

  //-----------------------------------------------------------------------------------------------
  // Accessors
  //-----------------------------------------------------------------------------------------------

  @Override
  public void setEditable(boolean editable) {
    // NOP
  }

  //-----------------------------------------------------------------------------------------------
  // Value handling
  //-----------------------------------------------------------------------------------------------

  @Override
  public void writeToControl() {
  }

  @Override
  public void readFromControl() {
  }
}
