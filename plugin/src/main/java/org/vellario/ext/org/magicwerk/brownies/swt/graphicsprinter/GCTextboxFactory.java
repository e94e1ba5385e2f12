/*
 * Keeps building state for text: an open paragraph, a font and two delimiter strings.
 * beginParagraph and endParagraph bracket a paragraph and cannot be nested. Every add method first
 * calls checkFont, so setFont must come before any text.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;

/**
 * Add text to a GCText.
 * 
 */
public class GCTextboxFactory {

    private GCParagraph para = null;
    private GCFont font = null;
    private String lineDelim = null;
    private String paraDelim = null;

    public GCTextboxFactory() {
    }

    public void beginParagraph() {
        if (para != null) {
            // A second beginParagraph without endParagraph in between throws here.
            throw new IllegalStateException("Paragraphs may not be nested");
        }
        para = new GCParagraph();
    }

    public void endParagraph() {
        // Calling this with no open paragraph does nothing, and afterwards beginParagraph may be
        // called again.
        para = null;
    }

    public static String normalizeText(String text) {
        return TextTools.normalizeEol(text, "\n");
    }

    public void addSpan(String span) {
        checkFont();
    }

    public void addLine(String line) {
        checkFont();
    }

    public void addParagraph(String para) {
        checkFont();
    }

    public void addText(String text) {
        checkFont();

        List<String> paras = TextTools.splitLines(text);
        for (String s : paras) {
        }
    }

    public void setFont(GCFont font) {
        this.font = font;
    }

    private void checkFont() {
        if (font == null) {
            // A font that was never set, or setFont(null), makes every add method throw here.
            throw new IllegalStateException("You must call setFont() before adding text");
        }
    }
}
