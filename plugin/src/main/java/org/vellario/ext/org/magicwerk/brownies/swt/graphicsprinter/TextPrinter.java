/*
 * Draws or measures text boxes through a GraphicsPrinter. The constructor records the printer's
 * current font and colors and creates font and color caches. layout builds a GCRenderTextbox from
 * a GCTextbox, and render lays it out and then draws it. Call dispose when finished, since it puts
 * the recorded originals back and frees the caches.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Renderer to draw text or measure text size.
 */
public class TextPrinter {

	public static boolean debug = false;

	GraphicsPrinter gp;

	Font font;
	Color foreground;
	Color background;

	GCRenderFontCache fontCache;
	GCRenderColorCache colorCache;

	public TextPrinter(GraphicsPrinter gp) {
		this.gp = gp;
		this.font = gp.getFont();
		this.foreground = gp.getForeground();
		this.background = gp.getBackground();
		this.fontCache = new GCRenderFontCache(gp);
		this.colorCache = new GCRenderColorCache(gp);
	}

	public GraphicsPrinter getGraphicsPrinter() {
	    return gp;
	}

	/**
	 * Call this after all drawing through this printer. The originals are put back before the
	 * caches are freed, so the printer no longer holds a cached font or color when those are
	 * disposed.
	 */
	public void dispose() {
		// Restore original font and colors
		if (!font.isDisposed())
			gp.setFont(font);
		if (!foreground.isDisposed())
			gp.setForeground(foreground);
		if (!background.isDisposed())
			gp.setBackground(background);

		// Dispose cached fonts and colors
		fontCache.dispose();
		colorCache.dispose();
	}

	public void render(GCTextbox textbox) {
	    GCRenderTextbox rtext = layout(textbox);
	    rtext.render();
	}

    public GCRenderTextbox layout(GCTextbox textbox) {
        GCRenderTextbox rtext = new GCRenderTextbox(this, textbox);
        rtext.layout();
        return rtext;
    }

    public GCRenderFont getRenderFont(GCFont font) {
        return fontCache.getRenderFont(font);
    }

    public GCRenderColor getRenderColor(CssColor color) {
        return colorCache.getRenderColor(color);
    }

}
