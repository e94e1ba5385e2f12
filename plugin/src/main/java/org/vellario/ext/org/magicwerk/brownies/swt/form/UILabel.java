/*
 * Label-only control that passes null as its first constructor argument; setLabel narrows the
 * return type so chained calls keep UILabel.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form;

/**
 * Label widget.
 * 
 */
public class UILabel extends UIControl {

	public UILabel() {
		super(null);
	}

	public UILabel(String label) {
		super(null, label);
	}

	@Override
	public UILabel setLabel(String label) {
		return (UILabel) super.setLabel(label);
	}

}
