package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;

/**
 * Font used for rendering: the SWT font created for a {@link GCFont} with its metrics.
 */
public class GCRenderFont {

	public GCFont gcFont;
	public Font font;
	public FontMetrics fontMetrics;

	public GCRenderFont(GCFont gcFont, Font font, FontMetrics fontMetrics) {
		this.gcFont = gcFont;
		this.font = font;
		this.fontMetrics = fontMetrics;
	}
}
