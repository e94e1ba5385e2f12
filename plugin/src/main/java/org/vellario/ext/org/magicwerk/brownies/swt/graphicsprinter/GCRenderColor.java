package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.eclipse.swt.graphics.Color;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Color used for rendering: the SWT color created for a CSS color.
 */
public class GCRenderColor {

	public Color color;
	public CssColor gcColor;

	public GCRenderColor(CssColor gcColor, Color color) {
		this.gcColor = gcColor;
		this.color = color;
	}
}
