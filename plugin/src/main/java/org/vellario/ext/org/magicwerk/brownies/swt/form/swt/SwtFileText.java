/*
 * Builds a form text field paired with a push button that opens a native file or directory dialog
 * and writes the chosen path into the text. createFieldControl wraps the inherited text control
 * and the button in a new composite laid out with MigLayout, enables file drops on the text, then
 * wires the button to the file or directory dialog according to selectFile. Both dialogs start
 * from the current text, or, when that is blank, from the folder last confirmed in any instance,
 * and they update that shared folder only when the user picks something.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.vellario.ext.org.apache.commons.lang3.StringUtils;
import org.vellario.ext.org.magicwerk.brownies.swt.TextTools;

/**
 * Text field with a button for selecting a file or directory.
 */
public class SwtFileText extends SwtTextField {
	/**
	 * True wires the button to the file dialog, false to the directory dialog; it is read only
	 * inside createFieldControl, so changing it afterwards does not rewire an existing button.
	 */
	boolean selectFile = true;

	Composite composite;
	Button fileSelect;

	@Override
	public void setEditable(boolean editable) {
		// Switches every control returned by getSwtControls, not just the text's editability as in
		// SwtTextField, so the select button follows the field's state.
		SwtAction.setEnabled(getSwtControls(), editable);
	}

	//----------------------------------------------------------------------
	// Field
	//----------------------------------------------------------------------
	public Composite getComposite() {
		return composite;
	}

	@Override
	public Control createFieldControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		// Must run before the listener wiring below, because it creates the text and assigns
		// fileSelect.
		doCreateContents(composite);

		// Allow dropping of files on control element
		TextTools.addAcceptFileDrops(getSwtText(), false);

		if (selectFile) {
			addSelectFile(fileSelect);
		} else {
			addSelectDir(fileSelect);
		}

		return composite;
	}

	protected void doCreateContents(Composite parent) {
		Text fileText = (Text) super.createFieldControl(parent);

		fileSelect = new Button(parent, SWT.PUSH);
		fileSelect.setText("Select");

		parent.setLayout(new MigLayout("fill, ins 0", "[fill,grow][]"));
		// The text keeps at least 320 logical pixels and takes the spare width of the first
		// column, while the button keeps its preferred size in the second.
		fileText.setLayoutData("wmin 320lp, growx");
	}

	//----------------------------------------------------------------------
	// Select file/directory
	//----------------------------------------------------------------------
	/** Base path file select dialogs */
	static String filterPath = null;

	void addSelectFile(final Button button) {
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(button.getShell(), SWT.OPEN);
				fd.setText("Select file");

				String path = getText();
				// A blank field falls back to the folder remembered from the last confirmed
				// dialog, which is null until one has been confirmed.
				if (StringUtils.isBlank(path)) {
					path = filterPath;
				}
				fd.setFilterPath(path);
				String[] filterExt = { "*.*" };
				fd.setFilterExtensions(filterExt);
				String file = fd.open();
				// open returns null when the dialog is cancelled, in which case neither the
				// remembered folder nor the text changes.
				if (file != null) {
					filterPath = fd.getFilterPath();
					SwtFileText.this.setText(file);
				}
			}
		});
	}

	void addSelectDir(final Button button) {
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog fd = new DirectoryDialog(button.getShell(), SWT.NONE);
				fd.setText("Select directory");

				String path = getText();
				if (StringUtils.isBlank(path)) {
					path = filterPath;
				}
				fd.setFilterPath(path);
				String file = fd.open();
				if (file != null) {
					filterPath = fd.getFilterPath();
					SwtFileText.this.setText(file);
				}
			}
		});
	}
}
