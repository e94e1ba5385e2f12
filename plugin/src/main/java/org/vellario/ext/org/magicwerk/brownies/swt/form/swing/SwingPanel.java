/*
 * Holds the JPanel that Swing forms and fields render into, and exposes it through getPanel.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.form.swing;

import javax.swing.JPanel;

import org.vellario.ext.org.magicwerk.brownies.swt.form.UIPanel;

/**
 * Wraps a Swing JPanel.
 */
public class SwingPanel extends UIPanel {

	JPanel panel;


	public SwingPanel(JPanel panel) {
		this.panel = panel;
	}

	public JPanel getPanel() {
		return panel;
	}

}
