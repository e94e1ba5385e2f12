package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIPanel;
import org.vellario.ext.org.magicwerk.brownies.swt.form.WidgetField;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * A control field is used to edit a bean property in a UIForm attached to an SWT Composite.
 * The control field consists of one or several SWT controls modifiable by the end user which
 * allow to get or set the value of the property. 
 */
public abstract class SwtField extends WidgetField {
  private static final Logger LOG = LoggerFactory.getLogger(SwtField.class);

  public static final CssColor INVALID_COLOR = CssColor.changeLightness(CssColor.RED, 0.75);

  //-----------------------------------------------------------------------------------------------
  // Widget access methods
  //-----------------------------------------------------------------------------------------------

  @Override
  public void writeToValid() {
    UIField<?> field = getField();
    String toolTip;
    Image image;
    // A valid field shows its description and the ok image, an invalid one its error message and
    // the error image, on the name label, every control and the valid label.
    if (field.isValidValue()) {
      toolTip = field.getDescription();
      image = SwtResources.okImage;
    } else {
      toolTip = field.getErrorMessage();
      image = SwtResources.errImage;
    }
    Label nameLabel = getNameLabel();
    // The labels are absent when the form does not request them.
    if (nameLabel != null) {
      nameLabel.setToolTipText(toolTip);
    }
    for (Control control : getSwtControls()) {
      control.setToolTipText(toolTip);
    }

    Label validLabel = getValidLabel();
    if (validLabel != null) {
      validLabel.setToolTipText(toolTip);
      validLabel.setImage(image);
    }
  }

  /** Return SWT control of the field. The field must have a single control. */
  public Control getSwtControl() {
    List<Control> controls = getSwtControls();
    CheckTools.check(controls.size() == 1);
    return controls.get(0);
  }

  @SuppressWarnings("unchecked")
  public List<Control> getSwtControls() {
    // fieldControls is filled only with Controls in createFieldWidget, so the unchecked double
    // cast holds.
    return (List<Control>) (List<?>) fieldControls;
  }

  @Override
  public Label getNameLabel() {
    return (Label) super.getNameLabel();
  }

  @Override
  public Label getValidLabel() {
    return (Label) super.getValidLabel();
  }

  //-----------------------------------------------------------------------------------------------
  // Control creation
  //-----------------------------------------------------------------------------------------------
  @Override
  public void createContents(UIPanel canvas) {
    createContents(((SwtPanel) canvas).getComposite());
  }

  /**
   * The widgets are created in display order, name label, field controls, valid label, so the
   * composite's layout receives them in that sequence.
   */
  void createContents(Composite composite) {
    if (getForm().hasNameLabel()) {
      createLabelWidget(composite);
    }
    createFieldWidget(composite);
    if (getForm().hasValidLabel()) {
      createValidWidget(composite);
    }

    // The field is bound only after all widgets exist, then the field is marked as having
    // contents.
    getField().attach(this);
    setHasContents(true);
  }

  /**
   * Create the name label widget showing the label text of the field.
   */
  void createLabelWidget(Composite composite) {
    Label nameLabel = new Label(composite, SWT.NONE);
    nameLabel.setText(UIForm.getLabelText(getField()));
    setNameLabel(nameLabel);

  }

  /**
   * Create the label widget used to show the validation state.
   */
  void createValidWidget(Composite composite) {
    Label validLabel = new Label(composite, SWT.NONE);
    setValidLabel(validLabel);

  }

  /**
   * Create the widget of the editor (generally the Control).
   * 
   * @param composite
   */
  void createFieldWidget(Composite composite) {
    Control control = createFieldControl(composite);
    Control[] controls;
    // A subclass overrides either the single-control or the array method; a non-null single
    // control wins, and if both return null the loop below throws NullPointerException.
    if (control != null) {
      controls = new Control[] { control };
    } else {
      controls = createFieldControls(composite);
    }

    fieldControls = GapList.create();
    for (final Control c : controls) {
      // Disposing any one of the controls marks the whole field as having no contents.
      c.addDisposeListener(new DisposeListener() {
        @Override
        public void widgetDisposed(DisposeEvent e) {
          setHasContents(false);
        }
      });

      fieldControls.add(c);
    }
  }

  protected Control createFieldControl(Composite composite) {
    return null;
  }

  protected Control[] createFieldControls(Composite composite) {
    return null;
  }

  @Override
  public void setEditable(boolean editable) {
    // Each field control is disabled directly; unlike SwtAction, composites are not recursed into.
    for (Object fc : fieldControls) {
      Control control = (Control) fc;
      control.setEnabled(editable);
    }
  }

  /**
   * Set layout of controls.
   * 
   * @param layout layout
   */
  @Override
  public void setLayout(String layout) {
    // A layout string can only be applied to a field with a single control.
    CheckTools.check(fieldControls.size() == 1);
    for (Object fc : fieldControls) {
      Control control = (Control) fc;
      control.setLayoutData(layout);
    }
  }
}
