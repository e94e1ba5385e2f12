/*
 * Stores the settings of one text box: its GCText, a rectangle, a render mode, a vertical
 * alignment, wrapping settings, and optional background fill, border color and border width. The
 * defaults are FLOW, TOP, wrapping on and the wrap characters blank and hyphen. Each getter and
 * setter reads or replaces a single field without checking it, and nothing here computes a layout.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Text box.
 * 
 * A text box consists of some text at a certain position with certain text properties.
 * Depending on the render mode, the text may be truncated with an ellipsis character "...".
 * 
 */
public class GCTextbox {

    private GCText text;
    /**
     * Neither constructor sets rect, so it stays null until setRect is called.
     */
    private UnitRect rect;

    private RenderMode renderMode = RenderMode.FLOW;
    private VerticalAlign verticalAlign = VerticalAlign.TOP;
    private boolean wrap = true;
    /**
     * The default holds two characters, a blank and a hyphen.
     */
    private String wrapChars = " -";

    // Text box formatting

    private CssColor backFillColor;
    private CssColor backBorderColor;
    /**
     * Fill color, border color and border width stay null unless their setters are called.
     */
    private UnitLength backBorderWidth;

    /**
     * Leaves text and rect null, so only the field defaults above apply.
     */
    public GCTextbox() {
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getWrapChars() {
        return wrapChars;
    }

    public void setWrapChars(String wrapChars) {
        this.wrapChars = wrapChars;
    }

    /**
     * Keeps the given GCText object itself, so the caller and the box share it.
     */
    public GCTextbox(GCText text) {
        this.text = text;
    }

    // Properties
    // ----------

    public GCText getText() {
        return text;
    }

    public void setText(GCText text) {
        this.text = text;
    }

    public UnitRect getRect() {
        return rect;
    }

    public void setRect(UnitRect rect) {
        this.rect = rect;
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(RenderMode mode) {
        this.renderMode = mode;
    }

    public VerticalAlign getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(VerticalAlign vertAlign) {
        this.verticalAlign = vertAlign;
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

}
