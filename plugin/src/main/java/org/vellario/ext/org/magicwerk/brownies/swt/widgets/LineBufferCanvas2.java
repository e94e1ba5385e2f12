package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.IListable;
import org.vellario.ext.org.magicwerk.brownies.core.objects.ArraySearch;
import org.vellario.ext.org.magicwerk.brownies.core.validator.base.IntComparator;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Line buffer view with a 16-pixel marker bar on its right that shows where marked lines lie in
 * the whole buffer.
 */
public class LineBufferCanvas2 extends Composite {

    /**
     * y0 and y1 are an inclusive pixel range in the marker bar; line is the first line of the
     * marked run.
     */
    public static class RightMarker {
        IStyledLineBuffer.LineMarker	lineMarker;
        int								line;
        int								y0, y1;

        public IStyledLineBuffer.LineMarker getLineMarker() {
            return lineMarker;
        }

        public int getLine() {
            return line;
        }

        public int getY0() {
            return y0;
        }

        public int getY1() {
            return y1;
        }
    }

    // -------------------------------------------------------------------------

    private static final Logger	LOG					= LoggerFactory.getLogger(LineBufferCanvas2.class);

    /**
     * The marker bar is inset by this many pixels at the top and the bottom.
     */
    final int					scrollBarArrowSize	= 18;

    LineBufferCanvas			lineBufferCanvas;
    Canvas						rightMarkerCanvas;
    /**
     * Rebuilt on every paint of the marker bar; hit tests and the marker getters read this list.
     */
    GapList<RightMarker>        rightMarkers       = GapList.create();

    Cursor						arrowCursor;
    Cursor						handCursor;

    public LineBufferCanvas2(Composite parent) {
        super(parent, SWT.NONE);

        this.handCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        this.arrowCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_ARROW);

        lineBufferCanvas = new LineBufferCanvas(this);
        rightMarkerCanvas = new Canvas(this, SWT.NONE);

        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle rect = getClientArea();
                // paintRightMarker draws the markers within this same width.
                int width = lineBufferCanvas.markerBarWidth;
                lineBufferCanvas.setBounds(rect.x, rect.y, rect.width - width, rect.height);
                // For example, a height of 400 puts the bar at y = 18 with a height of 364.
                rightMarkerCanvas.setBounds(rect.width - width, rect.y + scrollBarArrowSize, width, rect.height - 2
                        * scrollBarArrowSize);
            }
        });

        rightMarkerCanvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintRightMarkers(e.gc);
            }
        });

        rightMarkerCanvas.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                RightMarker marker = getMarkerByMouse(e.y);
                if (marker != null) {
                    rightMarkerCanvas.setCursor(handCursor);
                } else {
                    rightMarkerCanvas.setCursor(arrowCursor);
                }
            }
        });

        rightMarkerCanvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                RightMarker marker = getMarkerByMouse(e.y);
                if (marker != null) {
                    LOG.info("goto {}/{}", marker.line, lineBufferCanvas.getPageSize().y);
                    scrollToLine(marker.line);
                }
            }
        });

    }

    public LineBufferCanvas getLineBufferCanvas() {
        return lineBufferCanvas;
    }

    /**
     * Scrolls to the line with the given index.
     * 
     * @param line
     *            line index (starting with 0)
     */
    public void scrollToLine(int line) {
        // Scrolls so that the top of the line's rectangle becomes the scroll position.
        Rectangle rect = lineBufferCanvas.getLineRect(line);
        lineBufferCanvas.scrollVertically(rect.y);
    }

    /**
     * Returns index of first visible line.
     * 
     * @return index of first visible line
     */
    public int getTopLine() {
        return lineBufferCanvas.getTopLine();
    }

    /**
     * Returns currently displayed text.
     * 
     * @return currently displayed text
     */
    public String getDisplayText() {
        return lineBufferCanvas.getDisplayText();
    }

    /**
     * Returns if currently some text is selected in the text component.
     * 
     * @return true if currently some text is selected in the text component
     */
    public boolean hasSelection() {
        return lineBufferCanvas.hasSelection();
    }

    /**
     * Returns currently selected text (if any).
     * 
     * @return currently selected text
     */
    public String getSelectionText() {
        return lineBufferCanvas.getSelectionText();
    }

    public void showWhitespaces(boolean show) {
        lineBufferCanvas.showWhitespaces = show;
        lineBufferCanvas.redraw();
    }

    /**
     * Redraws this control together with the marker bar and the line buffer canvas.
     *
     */
    @Override
    public void redraw() {
        super.redraw();
        rightMarkerCanvas.redraw();
        lineBufferCanvas.redraw();
    }

    /**
     * Does not call super.layout(); child bounds come only from the resize listener.
     */
    public void layout() {
        lineBufferCanvas.layout();
        redraw();
    }

    /**
     * Returns the number of markers of the right marker bar.
     * The returned value is only valid after a paint operation.
     *
     * @return the number of markers
     */
    public int getNumMarkers() {
        return rightMarkers.size();
    }

    /**
     * Returns marker with the given index.<br>
     * Attention: the returned value is only valid after a paint operation.
     * 
     * @param index index of marker
     * @return marker
     */
    public RightMarker getMarker(int index) {
        return rightMarkers.get(index);
    }

    /**
     * Linear scan; the first marker whose range contains y wins when ranges overlap, which the
     * 3-pixel minimum height can cause.
     */
    RightMarker getMarkerByMouse(int y) {
        for (int i = 0; i < rightMarkers.size(); i++) {
            RightMarker marker = rightMarkers.get(i);
            if (y >= marker.y0 && y <= marker.y1) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Returns index of marker next to line in direction given by sign of direction (+/-).<br>
     * If there is none in the given directon <i>-1</i> is returned.<br>
     * Attention: the returned value is only valid after a paint operation.
     * 
     * @param line line
     * @param direction sign of direction
     * @return marker index
     */
    public int getMarkerIndexByLine(int line, int direction) {
        // The binary search needs markers sorted by line, which holds because paintRightMarkers
        // adds them from top to bottom.
        if (rightMarkers.isEmpty()) {
            return -1;
        }
        IListable<Integer> list = new IListable<Integer>() { 
            @Override
            public int size() {
                return rightMarkers.size();
            }
            
            @Override
            public Integer get(int index) {
                return rightMarkers.get(index).getLine();
            }
        };
        // With markers at lines 5, 20 and 40, line 25 gives index 2, so +1 returns 2 and -1
        // returns 1. Line 50 is clamped to 2, so +1 returns -1.
        int index = ArraySearch.binarySearch(list, line, IntComparator.instance);
        if (index < 0) {
            // A negative result is converted to the insertion point, the first marker with a
            // larger line.
            index = -index - 1;
        }
        if (index >= rightMarkers.size()) {
            // Past the end, the last marker is used; it then lies before line.
            index = rightMarkers.size() - 1;
        }
        RightMarker m = rightMarkers.get(index);
        if (line == m.getLine()) {
            return index;
        }
        // Direction 0 accepts only an exact match.
        if (direction == 0) {
            return -1;
        }
        if (line < m.getLine()) {
            if (direction > 0) {
                return index;
            }
            // direction < 0;
            if (--index < 0) {
                return -1;
            }
            return index;
        }
        // line > m.getLine()
        if (direction < 0) {
            return index;
        }
        // direction > 0;
        index++;
        if (index >= rightMarkers.size()) {
            return -1;
        }
        return index;
    }

    /**
     * Returns the index of the line at screen position y.
     *
     * @param sy canvas y coordinate in screen coordinates
     * @return the index of the line at the given y-coordinate
     */
    int getLineByScreen(int sy) {
        return lineBufferCanvas.getLineForY(sy);
    }

    /**
     * Consecutive lines with the same marker object form one run; a line with no marker ends the
     * current run.
     */
    void paintRightMarkers(GC gc) {
    	rightMarkers.clear();
        ILineBuffer lb = lineBufferCanvas.getLineBuffer();
        if (!(lb instanceof IStyledLineBuffer)) {
            return;
        }
        int height = rightMarkerCanvas.getSize().y;
        IStyledLineBuffer slb = (IStyledLineBuffer)lb;
        IStyledLineBuffer.LineMarker lastMarker = null;
        int line = 0;
        int start = 0;
        int num = 0;
        for (int i = 0; i < slb.getNumLines(); i++) {
            IStyledLineBuffer.LineMarker m = slb.getLineFormat(i).getMarker();
            // The line rectangle is fetched for every line on each paint of the bar.
            Rectangle lineRect = lineBufferCanvas.getLineRect(i);
            if (m != lastMarker) {
                if (lastMarker != null) {
                    paintRightMarker(gc, height, slb, lastMarker, line, start, num);
                }
                line = i;
                start = lineRect.y;
                lastMarker = m;
            }
            // num is not reset per run, so when a run is painted it holds the total height of all
            // lines before the current one, which is the run's bottom edge.
            num += lineRect.height;
        }
        if (lastMarker != null) {
            paintRightMarker(gc, height, slb, lastMarker, line, start, num);
        }
    }

    void paintRightMarker(GC gc, int height, IStyledLineBuffer lb, IStyledLineBuffer.LineMarker marker, int line, int start, int end) {
        int totHei = lineBufferCanvas.getTotaLineHeight();
        // Scales content y to bar pixels; for example, bar height 364, total 3640 and a run from
        // 100 to 130 give y0 = 10 and y1 = 13.
        int y0 = height * start / totHei;
        int y1 = height * end / totHei;
        // At least minMarkerHeight pixels high, so a single line stays visible and clickable.
        y1 = Math.max(y1, y0 + lineBufferCanvas.minMarkerHeight);
        RightMarker m = new RightMarker();
        m.lineMarker = marker;
        m.line = line;
        m.y0 = y0;
        m.y1 = y1;
        rightMarkers.add(m);
        // Drawn at x = 1 with width 12 inside the 16-pixel bar.
        lineBufferCanvas.paintMarker(gc, marker, 1, y0, lineBufferCanvas.markerBarWidth - 4, y1 - y0);
    }

    public void setLineBuffer(ILineBuffer lb) {
        lineBufferCanvas.setLineBuffer(lb);
    }

    public boolean isWrapAround() {
        return lineBufferCanvas.isWrapAround();
    }

    public void setWrapAround(boolean wrapAround) {
        lineBufferCanvas.setWrapAround(wrapAround);
    }

    public void setForeground(CssColor fg) {
        lineBufferCanvas.setForeground(fg);
    }

    public void setBackground(CssColor bg) {
        lineBufferCanvas.setBackground(bg);
    }

    public void setLineNumForeground(CssColor fg) {
        lineBufferCanvas.setLineNumForeground(fg);
    }

    public void setLineNumBackground(CssColor bg) {
        lineBufferCanvas.setLineNumBackground(bg);
    }

    public FontData getFontData() {
        return lineBufferCanvas.getFontData();
    }

    public void setFontData(FontData fontData) {
        lineBufferCanvas.setFontData(fontData);
    }

}
