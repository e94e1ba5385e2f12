/*
 * Presents an action as a push button labelled with the action's label; clicking it calls the
 * action's execute method.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SwtButtonAction extends SwtAction {
  SelectionListener selectionListener;

  public Button getButton() {
    return (Button) getSwtControl();
  }

  @Override
  public void createContents(Composite parent) {
    Button button = new Button(parent, SWT.PUSH);
    button.setText(getAction().getLabel());
    // Registering the button first is required: getButton reads it back through getSwtControl,
    // which checks that exactly one control is set.
    setSwtControl(button);

    selectionListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getAction().execute();
      }
    };
    getButton().addSelectionListener(selectionListener);
  }
}
