package org.vellario.ext.org.magicwerk.brownies.swt;

import org.eclipse.swt.graphics.GC;

/**
 * Tools for SWT fonts.
 */
public class FontTools {

	/**
	 * Return width of a character if the font of the GC is monospaced.
	 *
	 * @param gc GC with font
	 * @return character width, -1 if the font is not monospaced
	 */
	public static int getMonospacedWidth(GC gc) {
		int width = gc.stringExtent("m").x;
		for (String s : new String[] { "i", "W", "0", " ", "." }) {
			if (gc.stringExtent(s).x != width) {
				return -1;
			}
		}
		return width;
	}
}
