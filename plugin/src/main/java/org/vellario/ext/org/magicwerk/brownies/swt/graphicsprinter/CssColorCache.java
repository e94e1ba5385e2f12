/*
 * Maps each CSS color to one SWT color on the shell's display, created on first request and reused
 * afterwards until dispose frees them.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Creates the SWT color for each CSS color once, until disposed.
 */
public class CssColorCache {

	private final Shell shell;
	private final Map<CssColor, Color> colors = new HashMap<>();

	public CssColorCache(Shell shell) {
		this.shell = shell;
	}

	public Color getColor(CssColor color) {
		// The color's red, green and blue components build the SWT color.
		return colors.computeIfAbsent(color, c -> new Color(shell.getDisplay(), c.getRed(), c.getGreen(), c.getBlue()));
	}

	public void dispose() {
		for (Color color : colors.values()) {
			color.dispose();
		}
		// Clearing lets later calls create fresh colors instead of returning disposed ones.
		colors.clear();
	}
}
