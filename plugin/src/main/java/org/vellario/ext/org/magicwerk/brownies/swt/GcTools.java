package org.vellario.ext.org.magicwerk.brownies.swt;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Tools for drawing with a GC.
 */
public class GcTools {

	/**
	 * Draw text with transparent background aligned in a rectangle. Flags: 4 = right aligned (else left aligned),
	 * 8 = centered vertically (else at top). So 12 draws right aligned and vertically centered.
	 *
	 * @param gc GC
	 * @param text text
	 * @param rect rectangle
	 * @param flags alignment flags
	 */
	public static void drawText(GC gc, String text, Rectangle rect, int flags) {
		Point size = gc.textExtent(text);
		int x = rect.x;
		if ((flags & 4) != 0) {
			x += rect.width - size.x;
		}
		int y = rect.y;
		if ((flags & 8) != 0) {
			y += (rect.height - size.y) / 2;
		}
		gc.drawText(text, x, y, true);
	}
}
