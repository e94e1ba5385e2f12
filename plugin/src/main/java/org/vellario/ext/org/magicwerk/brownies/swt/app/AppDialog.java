package org.vellario.ext.org.magicwerk.brownies.swt.app;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for dialogs of an application.
 */
public abstract class AppDialog extends Dialog {

	protected AppDialog(Shell parentShell) {
		super(parentShell);
	}

	public App getApp() {
		return App.getInstance();
	}

	/**
	 * Add SWT style bits to the style of the dialog shell. Must be called before the shell is created.
	 *
	 * @param style style bits
	 */
	public void setStyle(int style) {
		setShellStyle(getShellStyle() | style);
	}
}
