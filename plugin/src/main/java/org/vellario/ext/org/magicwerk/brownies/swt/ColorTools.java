package org.vellario.ext.org.magicwerk.brownies.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Tools for SWT colors.
 */
public class ColorTools {

	/**
	 * Change color towards white: each component keeps the given part of its distance to white, so 1 leaves the
	 * color unchanged, 0.5 gives a color half way to white and 0 gives white.
	 *
	 * @param rgb color
	 * @param factor part of the distance to white kept
	 * @return changed color
	 */
	public static RGB change(RGB rgb, double factor) {
		return new RGB(change(rgb.red, factor), change(rgb.green, factor), change(rgb.blue, factor));
	}

	static int change(int c, double factor) {
		return 255 - (int) Math.round((255 - c) * factor);
	}

	/**
	 * Create SWT color for CSS color.
	 *
	 * @param color CSS color
	 * @return SWT color
	 */
	public static Color createColor(CssColor color) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue());
	}
}
