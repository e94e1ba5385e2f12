package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIPanel;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetAction;

/**
 * An action shown in a UIForm attached to an SWT Composite.
 * The action consists of one or several SWT controls.
 */
public abstract class SwtAction extends WidgetAction {

  GapList<Control> controls = GapList.create();

  public void setSwtControl(Control control) {
    setSwtControls(GapList.create(control));
  }

  /** Return SWT control of the action. The action must have a single control. */
  public Control getSwtControl() {
    // Fails unless exactly one control is registered.
    CheckTools.check(controls.size() == 1);
    return controls.get(0);
  }

  public List<Control> getSwtControls() {
    return controls.copy();
  }

  /**
   * Define list of controls to be used for the action.
   * 
   * @param controls list of SWT controls used for action
   */
  public void setSwtControls(List<Control> controls) {
    // Previously registered controls are dropped from the list; disposing any newly listed control
    // marks the action as having no contents.
    this.controls.clear();
    for (final Control c : controls) {
      c.addDisposeListener(new DisposeListener() {
        @Override
        public void widgetDisposed(DisposeEvent e) {
          setHasContents(false);
        }
      });

      this.controls.add(c);
    }
  }

  @Override
  public void createContents(UIPanel panel) {
    SwtPanel swtCanvas = (SwtPanel) panel;
    createContents(swtCanvas.getComposite());
    // The flag is set only after the subclass has created its controls.
    setHasContents(true);
  }

  public abstract void createContents(Composite composite);

  @Override
  public void setEditable(boolean editable) {
    setEnabled(controls, editable);
  }

  /**
   * Set layout of controls.
   * 
   * @param layout layout
   */
  @Override
  public void setLayout(String layout) {
    // A layout string can only be applied to an action with a single control.
    CheckTools.check(controls.size() == 1);
    for (Object fc : controls) {
      Control control = (Control) fc;
      control.setLayoutData(layout);
    }
  }

  static void setEnabled(List<Control> controls, boolean enabled) {
    for (Control control : controls) {
      setEnabled(control, enabled);
    }
  }

  static void setEnabled(Control control, boolean enabled) {
    // Composites are not disabled themselves; the state is pushed recursively down to the leaf
    // controls.
    if (control instanceof Composite) {
      Composite composite = (Composite) control;
      for (Control child : composite.getChildren()) {
        setEnabled(child, enabled);
      }
    } else {
      control.setEnabled(enabled);
    }
  }

  /** Select this component. */
  @Override
  public void select() {
    // Focuses the first control; with no controls registered get(0) throws.
    controls.get(0).forceFocus();
  }

}
