package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;

/**
 * Creates the render font for each {@link GCFont} once, until disposed.
 * Underline and strikeout are drawn by the renderer, so only bold and italic reach the SWT font.
 */
public class GCRenderFontCache {

	private final GraphicsPrinter gp;
	private final Map<GCFont, GCRenderFont> fonts = new HashMap<>();

	public GCRenderFontCache(GraphicsPrinter gp) {
		this.gp = gp;
	}

	public GCRenderFont getRenderFont(GCFont gcFont) {
		GCRenderFont rfont = fonts.get(gcFont);
		if (rfont == null) {
			Font font = gp.newFont(gcFont.getName(), gcFont.getHeight(), gcFont.getStyle() & (SWT.BOLD | SWT.ITALIC));
			Font oldFont = gp.getFont();
			gp.setFont(font);
			FontMetrics fontMetrics = gp.getFontMetrics();
			gp.setFont(oldFont);
			rfont = new GCRenderFont(gcFont, font, fontMetrics);
			fonts.put(gcFont, rfont);
		}
		return rfont;
	}

	/**
	 * Dispose all fonts created.
	 */
	public void dispose() {
		for (GCRenderFont rfont : fonts.values()) {
			rfont.font.dispose();
		}
		fonts.clear();
	}
}
