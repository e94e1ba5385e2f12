/*
 * Holds one run of text with its font and text color, plus an optional background fill color,
 * border color and border width. Constructors that take a GCParagraph also register the new span
 * with it through addSpan. Constructors without a color argument default the text color to
 * CssColor.BLACK. The other members only read or replace single fields, and toString returns the
 * text alone.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * GCSpan contents.
 *
 */
public class GCSpan {

    private String text;
    private GCFont font;

    // Text box formatting

    private CssColor textColor;
    /**
     * No constructor that takes arguments sets the three background fields, so they stay null
     * until their setters run; only the copy constructor can carry them over from another span.
     */
    private CssColor backFillColor;
    private CssColor backBorderColor;
    private UnitLength backBorderWidth;

    public GCSpan(GCSpan that) {
        // All fields are taken from that through ReflectTools.copy instead of being assigned here.
        ReflectTools.copy(that, this);
    }

    public GCSpan(GCParagraph para, String text, GCFont font, CssColor foreground) {
        this.text = text;
        this.font = font;
        this.textColor = foreground;
        // The span is registered last, after its fields are set, so the paragraph receives a
        // filled-in span.
        para.addSpan(this);
    }

    public GCSpan(GCParagraph para, String text, GCFont font) {
        this.text = text;
        this.font = font;
        // With no color given the text color is CssColor.BLACK, the same as the constructor
        // without a paragraph below.
        this.textColor = CssColor.BLACK;
        para.addSpan(this);
    }

    public GCSpan(String text, GCFont font) {
        this.text = text;
        this.font = font;
        this.textColor = CssColor.BLACK;
    }

    public GCSpan(String text, GCFont font, CssColor foreground) {
        this.text = text;
        this.font = font;
        this.textColor = foreground;
    }

    // Properties
    // ----------

    public GCFont getFont() {
        return font;
    }

    public CssColor getTextColor() {
        return textColor;
    }

    public void setTextColor(CssColor color) {
        this.textColor = color;
    }

    public void setFont(GCFont font) {
        this.font = font;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public CssColor getBackFillColor() {
        return backFillColor;
    }

    public void setBackFillColor(CssColor color) {
        this.backFillColor = color;
    }

    public CssColor getBackBorderColor() {
        return backBorderColor;
    }

    public void setBackBorderColor(CssColor color) {
        this.backBorderColor = color;
    }

    public void setBackBorderWidth(UnitLength backgroundBorderWidth) {
        this.backBorderWidth = backgroundBorderWidth;
    }

    public UnitLength getBackBorderWidth() {
        return backBorderWidth;
    }

    // Operations
    // ----------

    @Override
    public String toString() {
        // Returns only the raw text, null if none was set.
        return text;
    }

}
