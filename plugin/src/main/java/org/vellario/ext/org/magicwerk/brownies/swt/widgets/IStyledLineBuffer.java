/*
 * Extends plain line access with per-line formatting. Each line index yields a LineFormat holding
 * visibility, a text format for the whole line, an optional marker and an optional list of
 * character spans with their own colors. The nested classes are mutable holders with getters and
 * setters. Their copy constructors copy field values and references, so a copied LineFormat shares
 * its TextFormat, marker and span list with the source.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * Provides access to a list of styled lines.
 * 
 */
public interface IStyledLineBuffer extends ILineBuffer {
    /**
     * LineBufferCanvas2 calls this for every index from 0 to getNumLines() - 1 and reads its
     * marker directly, so no index in that range may yield null.
     */
    public LineFormat getLineFormat(int index);

    // ---------------------------------------------

    public static class TextFormat {
        /**
         * Defaults are black text on a white background.
         */
        CssColor    textColor       = CssColor.BLACK;
        CssColor    backgroundColor = CssColor.WHITE;

        public TextFormat() {
            // NOP
        }

        public TextFormat(TextFormat that) {
            this.textColor = that.textColor;
            this.backgroundColor = that.backgroundColor;
        }

        public CssColor getTextColor() {
            return textColor;
        }

        public void setTextColor(CssColor textColor) {
            this.textColor = textColor;
        }

        public CssColor getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(CssColor backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    public static class SpanFormat extends TextFormat {
        int  start;
        int  end;

        public SpanFormat() {
            // NOP
        }

        public SpanFormat(SpanFormat that) {
            super(that);
            this.start = that.start;
            this.end = that.end;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

    /**
     * LineBufferCanvas2 compares markers by reference. Consecutive lines holding the same
     * LineMarker object merge into one bar of the marker strip, while equal but distinct objects
     * give separate bars.
     */
    public static class LineMarker {
        CssColor    color;

        public LineMarker() {
            // NOP
        }

        public LineMarker(LineMarker that) {
            this.color = that.color;
        }

        public CssColor getColor() {
            return color;
        }

        /**
         * Returns this, so a marker can be created and colored in one expression.
         */
        public LineMarker setColor(CssColor color) {
            this.color = color;
            return this;
        }
    }

    public static class LineFormat {
        /**
         * A new LineFormat is visible, with black-on-white text, no marker and a null span list,
         * so readers have to handle a null list.
         */
        boolean         visible     = true;
        TextFormat      lineFormat  = new TextFormat();
        LineMarker      marker;
        List<SpanFormat> spanFormats;

        public LineFormat() {
            // NOP
        }

        public LineFormat(LineFormat that) {
            this.visible = that.visible;
            this.lineFormat = that.lineFormat;
            this.marker = that.marker;
            this.spanFormats = that.spanFormats;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public LineMarker getMarker() {
            return marker;
        }

        public void setMarker(LineMarker marker) {
            this.marker = marker;
        }

        public TextFormat getLineFormat() {
            return lineFormat;
        }

        public void setLineFormat(TextFormat lineFormat) {
            this.lineFormat = lineFormat;
        }

        public List<SpanFormat> getSpanFormats() {
            return spanFormats;
        }

        public void setSpanFormats(List<SpanFormat> spanFormats) {
            this.spanFormats = spanFormats;
        }
    }
}
