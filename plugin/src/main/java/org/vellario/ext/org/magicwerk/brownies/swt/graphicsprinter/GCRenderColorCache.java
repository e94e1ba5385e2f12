package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.HashMap;
import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Creates the render color for each CSS color once, until disposed.
 */
public class GCRenderColorCache {

	private final GraphicsPrinter gp;
	private final Map<CssColor, GCRenderColor> colors = new HashMap<>();

	public GCRenderColorCache(GraphicsPrinter gp) {
		this.gp = gp;
	}

	public GCRenderColor getRenderColor(CssColor color) {
		return colors.computeIfAbsent(color,
				c -> new GCRenderColor(c, gp.newColor(c.getRed(), c.getGreen(), c.getBlue())));
	}

	/**
	 * Dispose all colors created.
	 */
	public void dispose() {
		for (GCRenderColor rcolor : colors.values()) {
			rcolor.color.dispose();
		}
		colors.clear();
	}
}
