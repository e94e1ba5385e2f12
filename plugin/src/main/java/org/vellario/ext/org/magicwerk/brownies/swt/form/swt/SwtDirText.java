package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

/**
 * A field allowing to select a value for a directory path field.
 */
public class SwtDirText extends SwtFileText {

  public SwtDirText() {
    // Clearing the inherited flag switches the field from file to directory selection.
    this.selectFile = false;
  }
}
