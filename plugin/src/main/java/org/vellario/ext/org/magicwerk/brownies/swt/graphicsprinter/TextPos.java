package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Text position information.
 */
public class TextPos {

    /**
     * Paragraph index.
     */
    public int paragraph;

    /**
     * Span index.
     */
    public int span;

    /**
     * Index of the character in the span text.
     */
    public int position;

    /**
     * Values are stored as given, with no range check.
     */
    public TextPos(int paragraph, int span, int position) {
        this.paragraph = paragraph;
        this.span = span;
        this.position = position;
    }

}
