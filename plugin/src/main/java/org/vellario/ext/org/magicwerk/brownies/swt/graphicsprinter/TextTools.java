/*
 * Offers static entry points that either draw a text or text box or only measure it. Drawing goes
 * either into a new image the size of the rectangle or onto a given GC. Every route ends in
 * doDrawText, which wraps the GC in a GraphicsPrinter sized to the rectangle and sets the box's
 * rect to that page. It then lays the box out, renders it only when asked, and disposes the
 * TextPrinter.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.vellario.ext.org.magicwerk.brownies.swt.ImageTools;

public class TextTools {

    public static Image drawText(Rectangle rect, GCText gtext) {
        return drawText(rect, new GCTextbox(gtext));
    }

    public static Image drawText(Rectangle rect, GCTextbox gtbox) {
        Image image = ImageTools.createImage(rect.width, rect.height);
        GC gc = new GC(image);
        drawText(gc, rect, gtbox);
        // The GC is freed here because this method created it; the caller must dispose the
        // returned image.
        gc.dispose();
        return image;
    }

    public static GCRenderTextbox drawText(GC gc, Rectangle rect, GCText gtext) {
        return drawText(gc, rect, new GCTextbox(gtext));
    }

    public static GCRenderTextbox drawText(GC gc, Rectangle rect, GCTextbox gtbox) {
        return doDrawText(gc, rect, gtbox, true);
    }

    public static GCRenderTextbox measureText(GC gc, Rectangle rect, GCTextbox gtbox) {
        return doDrawText(gc, rect, gtbox, false);
    }

    static GCRenderTextbox doDrawText(GC gc, Rectangle rect, GCTextbox gtbox, boolean render) {
        GraphicsPrinter gcp = new GraphicsPrinter(gc);
        gcp.setPageSize(rect);
        gtbox.setRect(gcp.getPageRect());
        TextPrinter tp = new TextPrinter(gcp);
        GCRenderTextbox rtbox = tp.layout(gtbox);
        if (render) {
            rtbox.render();
        }
        tp.dispose();
        return rtbox;
    }

}
