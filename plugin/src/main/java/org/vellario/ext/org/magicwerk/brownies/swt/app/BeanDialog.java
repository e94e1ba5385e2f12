/*
 * Shows an ObjectRecord as a form with one field per property, optionally read-only, and writes
 * edited values back to the object when the user confirms with OK. Setters belong before open.
 * create() first builds the UIForm from the record's properties. It then attaches a value handler
 * that refreshes the OK and revert buttons on each change, and finally lets JFace build the shell.
 * Building the shell calls createDialogArea and createButtonsForButtonBar. open() runs the dialog
 * and copies field values into the object only when the result is OK.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecord;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIField;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.ValueEvent;
import org.vellario.ext.org.magicwerk.brownies.swt.form.ValueHandler;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtForm;
import org.vellario.ext.org.magicwerk.brownies.swt.form.swt.SwtPanel;

public class BeanDialog extends AppDialog
{
    ObjectRecord objectRecord;
    /**
     * When true, create() registers the value handler that keeps OK and revert in step with the
     * form's validity and changes.
     */
    boolean disableOkOnError = true;
    boolean resizable = true;
    boolean readOnly = false;
    /**
     * Only matters for read-only dialogs, where createDialogArea uses it in place of the editable
     * default of false.
     */
    boolean readOnlyShowValidLabels = false;
    /**
     * Combined with !readOnly, this decides whether the revert button is created.
     */
    boolean showRevertButton = true;

    UIForm form;
    Button revertButton;

    public BeanDialog(Shell shell) {
        super(shell);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Set dialog readOnly (fields are not editable).
     *
     * Defaults to false.
     */
    public BeanDialog setReadOnly(boolean readOnly) {
        // Must be set before create(). The fields, buttons and style are all chosen from this flag
        // while the dialog is built.
        this.readOnly = readOnly;

        return this;
    }

    public boolean isOpen() {
        // The shell exists from create() until the dialog closes, so setBean and setObjectRecord
        // are rejected through CheckTools during that time.
        return getShell() != null;
    }

    void checkNotOpen() {
        CheckTools.check(!isOpen(), "Dialog already open");
    }

    public BeanDialog setBean(Object bean) {
        checkNotOpen();
        // Wraps the bean in a new ObjectRecord, replacing any record set earlier.
        objectRecord = new ObjectRecord(bean);
        return this;
    }

    public BeanDialog setObjectRecord(ObjectRecord objectRecord) {
        checkNotOpen();
        this.objectRecord = objectRecord;
        return this;
    }

    public BeanDialog setResizable(boolean resizable) {
        this.resizable = resizable;

        return this;
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }

    private void enableOkButton() {
        // Read-only dialogs keep the OK button as JFace created it.
        if (readOnly) return;

        // OK is enabled when the form is valid, so an unchanged dialog can be confirmed too.
        boolean valid = getForm().isValid();
        Button button = getButton(IDialogConstants.OK_ID);
        // getButton returns null while the button bar does not exist yet.
        if (button != null) {
            button.setEnabled(valid);
        }
    }

    private void enableRevertButton() {
        if (readOnly || !showRevertButton) return;

        boolean changes = getForm().hasChanges();
        // revertButton is non-null here because the guard above matches the condition under which
        // createButtonsForButtonBar creates it.
        revertButton.setEnabled(changes);
    }

    @Override
    public void create() {
        // objectRecord must be set by setBean or setObjectRecord first; otherwise this line throws
        // a NullPointerException. Each field starts from the object's current value for its
        // property.
        List<Property<?>> properties = objectRecord.getRecordType().getProperties();
        List<UIField<?>> fields = UIForm.getFields(properties, objectRecord.getObject());
        if (readOnly) {
            for (UIField<?> field : fields)
                field.setEditable(false);
        }

        // The form must exist before super.create(), because createDialogArea renders into it.
        form = new SwtForm();
        form.addFields(fields);

        if (disableOkOnError) {
            getForm().addValueHandler(new ValueHandler() {
                @Override
                public void handle(ValueEvent e) {
                    enableOkButton();
                    enableRevertButton();
                }
            });
        }

        // Editable dialogs use an extended shell style
        if (readOnly) {
            setStyle(32);
        } else {
            setStyle(288);
        }

        // super.create() builds the shell, dialog area and button bar. The buttons only exist
        // after it, so the initial enable pass has to follow it.
        super.create();

        // Ensure OK and revert buttons are updated
        enableOkButton();
        enableRevertButton();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new MigLayout());

        // Create controls with labels
        form.setPanel(new SwtPanel(composite));
        // Valid labels are off for editable dialogs. Read-only dialogs take
        // readOnlyShowValidLabels instead, which is false unless changed.
        form.setValidLabels(false);
        if (readOnly) {
            form.setValidLabels(readOnlyShowValidLabels);
        }
        // Needs the panel set above, since the controls are placed into the MigLayout composite.
        form.renderControls();

        return composite;
    }

    /**
     * Handle buttons when new button bar is created.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (showRevertButton && !readOnly) {
            // It is created before the standard buttons, so it comes first in the bar. It has an
            // image with an empty label and is not the default button, so OK stays the default.
            this.revertButton = createButton(parent, IDialogConstants.BACK_ID, "", false);
            this.revertButton.setImage(AppResources.getRevertImage());
            this.revertButton.setToolTipText("Revert");
            this.revertButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // After the revert, the button is refreshed and disabled again once hasChanges
                    // reports no edits.
                    getForm().revertChanges();
                    enableRevertButton();
                }
            });
        }
        super.createButtonsForButtonBar(parent);
    }

    @Override
    public int open() {
        // When dialog is closed with OK, the values are written back
        int result = super.open();
        // writeFields runs only on OK, copying each field's value into the record's object by
        // property. Any other result returns without writing.
        if (result == Window.OK) {
            UIForm.writeFields(getForm().getFields(), objectRecord.getRecordType().getProperties(),
                    objectRecord.getObject());
        }
        return result;
    }

    public UIForm getForm() {
        return form;
    }

    public void addField(UIField<?> field) {
        // Only works after create(), since form is null until create() assigns it.
        getForm().addControl(field);
    }

}
