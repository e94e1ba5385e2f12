/*
 * Wraps the SWT composite that a form places its widgets into, so generic form code can hold it as
 * a UIPanel.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swt;

import org.eclipse.swt.widgets.Composite;
import org.vellario.ext.org.magicwerk.brownies.swt.form.UIPanel;

public class SwtPanel extends UIPanel {
	Composite composite;

	public SwtPanel(Composite composite) {
		this.composite = composite;
	}

	public Composite getComposite() {
		return composite;
	}
}
