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
 * Provide right marker bar.
 */
public class LineBufferCanvas2 extends Composite {

    public static class RightMarker {
        IStyledLineBuffer.LineMarker lineMarker;
        int line;
        int y0;
        int y1;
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

    private static final Logger LOG = LoggerFactory.getLogger(LineBufferCanvas2.class);
   
    final int scrollBarArrowSize = 18;

    LineBufferCanvas lineBufferCanvas;
    Canvas rightMarkerCanvas;

    GapList<RightMarker> rightMarkers = GapList.create();
    Cursor arrowCursor;
    Cursor handCursor;
    
    public LineBufferCanvas2(Composite parent) {
        super(parent, SWT.NONE);
        handCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
        arrowCursor = new Cursor(parent.getDisplay(),  SWT.CURSOR_ARROW);

        lineBufferCanvas = new LineBufferCanvas(this);
        rightMarkerCanvas = new Canvas(this, SWT.NONE);
        
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle rect = getClientArea();
                // Width of the vertical scroll bar of the line buffer canvas
                int width = 16;
                lineBufferCanvas.setBounds(rect.x, rect.y, rect.width-width, rect.height);
                // The marker column is shortened by the arrow size at top and bottom so it lines
                // up with the scroll bar track. A 500 pixel high client area gives y 18 and height
                // 464.
                rightMarkerCanvas.setBounds(rect.width-width, rect.y+scrollBarArrowSize, width, rect.height-2*scrollBarArrowSize);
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
                // The hand cursor shows only while the pointer is over a recorded marker.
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

    public void scrollToLine(int line) {
        // Scrolls so that the line's top edge becomes the scroll position.
        Rectangle rect = lineBufferCanvas.getLineRect(line);
        lineBufferCanvas.scrollVertically(rect.y);
    }

    public int getTopLine() {
        return lineBufferCanvas.getTopLine();
    }
        
    public String getDisplayText() {
        return lineBufferCanvas.getDisplayText();
    }

    public boolean hasSelection() {
        return lineBufferCanvas.hasSelection();
    }
    
    public String getSelectionText() {
        return lineBufferCanvas.getSelectionText();
    }
    
    public void showWhitespaces(boolean show) {
        lineBufferCanvas.showWhitespaces = show;
        lineBufferCanvas.redraw();
    }

    @Override
    public void redraw() {
        // The child canvases are redrawn explicitly so the markers and text refresh together.
        super.redraw();
        rightMarkerCanvas.redraw();
        lineBufferCanvas.redraw();
    }

    @Override
    public void layout() {
        lineBufferCanvas.layout();
        redraw();
    }
    
    public int getNumMarkers() {
        return rightMarkers.size();
    }

    public RightMarker getMarker(int index) {
        return rightMarkers.get(index);
    }
    
    RightMarker getMarkerByMouse(int y) {
        for (int i = 0; i < rightMarkers.size(); i++) {
            RightMarker marker = rightMarkers.get(i);
            // Both bounds are inclusive. Where markers overlap, the first in the list wins.
            if (y >= marker.y0 && y <= marker.y1) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Returns index of marker before or after the given line.
     * @param line line for which we want to find the nearest marker
     * @param direction 0 = marker exactly at line, <0 = marker before, >0 = marker after
     * @return the marker index or -1 if no such marker exists
     */
    public int getMarkerIndexByLine(int line, int direction) {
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
        // A negative result encodes the insertion point, as with the standard binary search.
        int index = ArraySearch.binarySearch(list, line, IntComparator.instance);
        if (index < 0) {
            index = -index-1;
            // At this point: index contains the index where the marker with line X should be inserted
            // in order to maintain the sorted order
        }
        // Clamping keeps m valid when the line lies beyond the last marker. Only then can line
        // exceed m's line below.
        if (index >= rightMarkers.size()) {
            index = rightMarkers.size()-1;
        }
        
        RightMarker m = rightMarkers.get(index);
        if (line == m.getLine()) {
            return index;
        }
        if (direction == 0) {
            return -1;
        }
        
        // Here m is the first marker after the line. For marker lines [5, 10, 20] and line 12,
        // index is 2: direction > 0 gives 2 and direction < 0 gives 1.
        if (line < m.getLine()) {
            if (direction > 0) {
                return index;
            }
            if (--index < 0) return -1;
            return index;
        }
        // The line lies past the last marker, so only a backward search finds one.
        if (direction < 0) {
            return index;
        }
        index++;
        if (index >= rightMarkers.size()) {
            return -1;
        }
        return index;
    }
    
    /**
     * Returns the line at the given y screen position.
     * @param sy y screen position
     * @return line index
     */
    int getLineByScreen(int sy) {
        return lineBufferCanvas.getLineForY(sy);
    }

    /**
     * Paint buffer line marker in right side of editor.
     */
    void paintRightMarkers(GC gc) {
        // Markers are rebuilt on every paint, so the hit-test and index lookups only see what the
        // last paint drew; before the first paint the list is empty.
        rightMarkers.clear();
        
        ILineBuffer lb = lineBufferCanvas.getLineBuffer();
        if (!(lb instanceof IStyledLineBuffer)) return;
        
        int height = rightMarkerCanvas.getSize().y;
        IStyledLineBuffer slb = (IStyledLineBuffer) lb;
        
        IStyledLineBuffer.LineMarker lastMarker = null;
        int line = 0;
        int start = 0;
        int num = 0;
        
        for (int i = 0; i < slb.getNumLines(); i++) {
            IStyledLineBuffer.LineMarker m = slb.getLineFormat(i).getMarker();
            Rectangle lineRect = lineBufferCanvas.getLineRect(i);
            
            // Lines are grouped by marker identity: consecutive lines sharing the same marker
            // object form one run. A run of lines with no marker is never painted or recorded.
            if (m != lastMarker) {
                if (lastMarker != null) {
                    paintRightMarker(gc, height, slb, lastMarker, line, start, num);
                }
                line = i;
                start = lineRect.y;
                lastMarker = m;
            }
            num += lineRect.height;
        }
        // The loop paints a run only when the next one starts, so the final run must be flushed
        // here.
        if (lastMarker != null) {
            paintRightMarker(gc, height, slb, lastMarker, line, start, num);
        }
    }
    
    void paintRightMarker(GC gc, int height, IStyledLineBuffer lb, IStyledLineBuffer.LineMarker marker, int line, int start, int end) {
        int totHei = lineBufferCanvas.getTotaLineHeight();
        // Multiplying before dividing keeps the ratio from truncating to 0, e.g. height 400, start
        // 150, totHei 3000 gives y0 = 20.
        int y0 = height * start / totHei;
        int y1 = height * end / totHei;
        // Enforces a minimum height so a run of a few lines stays visible and clickable. Runs can
        // then overlap.
        y1 = Math.max(y1, y0+lineBufferCanvas.minMarkerHeight);
        
        RightMarker m = new RightMarker();
        m.lineMarker = marker;
        m.line = line;
        m.y0 = y0;
        m.y1 = y1;
        // Markers are appended in increasing line order, which the binary search in
        // getMarkerIndexByLine relies on.
        rightMarkers.add(m);
        
        // Drawn at x 1, 12 pixels wide, inside the 16 pixel marker column.
        lineBufferCanvas.paintMarker(gc, marker, 1, y0, 16-4, y1-y0);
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
