package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.vellario.ext.org.apache.commons.lang3.StringUtils;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.primitive.IntGapList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.TypeTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.IListable;
import org.vellario.ext.org.magicwerk.brownies.core.objects.ArraySearch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.FormatterTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTabs;
import org.vellario.ext.org.magicwerk.brownies.core.validator.base.IntComparator;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.FontTools;
import org.vellario.ext.org.magicwerk.brownies.swt.GcTools;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.CssColorCache;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GCFont;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GCParagraph;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GCRenderTextbox;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GCSpan;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GCText;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GCTextbox;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.GraphicsPrinter;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.RenderMode;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.TextPrinter;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.Unit;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.UnitLength;
import org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter.VerticalAlign;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * A canvas to display a line buffer.
 */
public class LineBufferCanvas extends ScrollableCanvas {
    static final Logger LOG = LoggerFactory.getLogger(LineBufferCanvas.class);

    private static final char SPACE_SIGN = '\u00B7'; // middle dot

    private static final char TAB_SIGN = '\u00BB'; // right-pointing double angle quotation mark

    private static final char CARRIAGE_RETURN_SIGN = '\u00A4'; // currency sign
    private static final char LINE_FEED_SIGN = '\u00B6'; // pilcrow sign

    static class LayoutParams {
		int viewWidth;
		int viewHeight;
		int fontHeight;
		int monospacedWidth;
		int maxLineWidth;
		int totalLineHeight;
		int[] lineHeights;
		int leftMarkerBarWidth;
		int lineNumWidth;
		int digitWidth;
		/**
		 * hashCode and equals cover the same seven fields, so they stay consistent. The other fields
		 * do not by themselves make two layouts differ.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + digitWidth;
			result = prime * result + fontHeight;
			result = prime * result + leftMarkerBarWidth;
			result = prime * result + Arrays.hashCode(lineHeights);
			result = prime * result + lineNumWidth;
			result = prime * result + maxLineWidth;
			result = prime * result + totalLineHeight;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			LayoutParams other = (LayoutParams) obj;
			if (digitWidth != other.digitWidth) {
				return false;
			}
			if (fontHeight != other.fontHeight) {
				return false;
			}
			if (leftMarkerBarWidth != other.leftMarkerBarWidth) {
				return false;
			}
			if (!Arrays.equals(lineHeights, other.lineHeights)) {
				return false;
			}
			if (lineNumWidth != other.lineNumWidth) {
				return false;
			}
			if (maxLineWidth != other.maxLineWidth) {
				return false;
			}
			if (totalLineHeight != other.totalLineHeight) {
				return false;
			}
			return true;
		}
    }

	/**
	 * Horizontal margin.
	 */
	final int horizontalMargin = 4;


    // -- Attributes --

    /**
     * Line buffer to display
     */
    ILineBuffer lineBuffer;

    // Painting parameters
    /**
     * Text font
     */
    String fontName = "Courier New"; //$NON-NLS-1$
    int fontSize = 10;
    int fontStyle = SWT.NONE;

    /**
     * Color cache
     */
    CssColorCache colorCache;

    /**
     * Color used to draw text
     */
    CssColor foregroundColor = CssColor.BLACK;

    /**
     * Color used to draw canvas background
     */
    CssColor backgroundColor = CssColor.WHITE;

    /**
     * Color used to draw line number
     */
    CssColor foregroundLineNum = CssColor.BLACK;

    /**
     * Color used to draw line number background
     */
    CssColor backgroundLineNum = CssColor.RED;

    /**
     * Show whitespaces.
     */
    boolean showWhitespaces = false;

    /**
     * Show left marker bar.
     */
    boolean showLeftMarkerBar = true;

    /**
     * Show line number.
     */
    boolean showLineNum = true;

    /**
     * Wrap lines on canvas border.
     */
    boolean wrapAround = false;

    /**
     * Tab step.
     */
    int tabStep = 3;

    /**
     * Scroll to last line mode.
     */
    enum ScrollToEnd {
    	/** No scrolling to last line. */
    	NONE,
    	/** Automatically scroll to last line if it is already visible. */
    	AUTO,
    	/** Automatically scroll to last line. */
    	FIX,
    }

    /**
     * Flag if automatically scroll to last line.
     */
    private ScrollToEnd scrollToEnd = ScrollToEnd.AUTO;

	/**
     * Flag if automatically scroll to last line is actually active (considering current top line).
     * It is automatically updated by {@link #syncVerticalBar()}.
     */
    private boolean scrollToEndActive = false;

	/**
     * SWT font
     */
    private GCFont font;

	/**
     * If layout is needed.
     */
    private boolean needsLayout = true;

	/**
     * Layout parameters
     */
    private LayoutParams layoutParams = null;

	/**
     * Topmost visible line.
     */
    int topLine;

    /**
     * Bottom most visible line.
     */
    int bottomLine;

    /**
     * Enable selection or not.
     */
	boolean allowSelection = true;

	/**
     * Mouse event of selection start.
     */
    MouseEvent selectionDownMouse;

	/**
     * Selection start.
     */
    Point selectionDown;

	/**
     * True if a double-click has occurred just before.
     */
    boolean selectionDoubleClick;

	/**
     * Selection start.
     */
    Point selectionStart;

	/**
     * Selection end (only if startSelection is set).
     * End is after last selected character.
     */
    Point selectionEnd;


    // -- Constructor --

    /**
     * Create canvas.
     *
     * @param parent parent composite
     */
    public LineBufferCanvas(Composite parent) {
        // NO_BACKGROUND leaves the whole background to paint, which fills line backgrounds and the
        // area below the text.
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        this.lineBuffer = new LogBuffer(0);
        // Set background to system color
        setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        setPaintBackground(false);

        font = new GCFont(fontName, this.fontSize, this.fontStyle);
        this.colorCache = new CssColorCache(parent.getShell());
        // The line number background is reset to GRAY, so the RED field initializer never shows.
        this.foregroundLineNum = CssColor.BLACK;
        this.backgroundLineNum = CssColor.GRAY;

        // Listeners are only added when selection is allowed at construction time. Changing
        // allowSelection later has no effect on them.
        if (allowSelection) {
	        addMouseListener(new MouseAdapter() {
	            @Override
				public void mouseDoubleClick(MouseEvent e) {
	            	selectionDoubleClick = true;
	            	selectionDown = null;
	            	selectionDownMouse = null;
	            	setDoubleClickSelection(e.x, e.y);
			        redraw();
		        	LOG.debug("mouseDoubleClick: " + selectionStart + " - " + selectionEnd); //$NON-NLS-1$ //$NON-NLS-2$
	            }
	            @Override
				public void mouseDown(MouseEvent e) {
	            	selectionDownMouse = e;
	            	selectionDown = getTextLocForMouse(e.x, e.y, true);
	            	selectionStart = null;
	            	selectionEnd = null;
			        redraw();
		        	LOG.debug("mouseDown: " + selectionStart); //$NON-NLS-1$
	            }
	            @Override
				public void mouseUp(MouseEvent e) {
	            	// After a double click, the next mouse-up would replace the word selection
	            	// with a drag selection, so it is skipped once.
	            	if (selectionDoubleClick) {
	            		// Avoid losing the double-click selection
	            		selectionDoubleClick = false;
	            		return;
	            	}
	            	setSelection(e.x, e.y);
	            	selectionDown = null;
	            	selectionDownMouse = null;
			        redraw();
		        	LOG.debug("mouseUp: " + selectionStart + " - " + selectionEnd); //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        });
	        addMouseMoveListener(new MouseMoveListener() {
                @Override
				public void mouseMove(MouseEvent e) {
                	if (selectionDown != null) {
	                	setSelection(e.x, e.y);
	        	        LOG.debug("mouseMove: " + selectionStart + " - " + selectionEnd); //$NON-NLS-1$ //$NON-NLS-2$
	        	        redraw();
                	}
                }
            });
        }
    }

    void setDoubleClickSelection(int x, int y) {
        selectionStart = null;
        selectionEnd = null;
    	// Without force, clicks outside the text return null, so nothing is selected. Whitespace
    	// also yields no mode.
    	Point pt = getTextLocForMouse(x, y, false);
        if (pt != null) {
            String text = getText(pt.y);
            char c = text.charAt(pt.x);
            DoubleClickSelectionMode mode = getSelectionMode(c);
            if (mode != null) {
            	// Only select characters of the same selection mode
                int x0 = pt.x;
                // Scans left while characters have the same mode, then right. In "a foo.bar", a
                // double click at index 6 selects [6, 9), "bar", because '.' is PRINTABLE and not
                // IDENTIFIER. The end is exclusive.
                while (x0 > 0) {
                	x0--;
                	if (getSelectionMode(text.charAt(x0)) != mode) {
                		x0++;
                		break;
                	}
                }
                selectionStart = new Point(x0, pt.y);

                int x1 = pt.x+1;
                while (x1 < text.length()) {
                	if (getSelectionMode(text.charAt(x1)) != mode) {
                		break;
                	}
                	x1++;
                }
                selectionEnd = new Point(x1, pt.y);
            }
        }
    }

    DoubleClickSelectionMode getSelectionMode(char c) {
    	if (Character.isJavaIdentifierPart(c)) {
    		return DoubleClickSelectionMode.IDENTIFIER;
    	} else if (!Character.isWhitespace(c)) {
    		return DoubleClickSelectionMode.PRINTABLE;
    	}
    	return null;
    }
    
    enum DoubleClickSelectionMode {
    	IDENTIFIER,
    	PRINTABLE;
    }

    void setSelection(int x, int y) {
    	selectionStart = selectionDown;
    	if (selectionStart == null) {
    		selectionEnd = null;
    		return;
    	}

        // A click without movement clears the selection instead of selecting one character.
        if (!hasMouseMoved(x, y)) {
        	selectionStart = null;
        	selectionEnd = null;
        	return;
        }

        selectionEnd = getTextLocForMouse(x, y, true);
        // Positions are ordered by line, then column. When dragging backwards the points are
        // swapped. Otherwise the end is made exclusive by one; only the freshly computed point is
        // incremented, so selectionDown stays unchanged for later moves.
        int cmp = ObjectTools.compareFields(selectionStart.y, selectionEnd.y, selectionStart.x, selectionEnd.x);
        if (cmp > 0) {
            Point tmp = selectionStart;
            selectionStart = selectionEnd;
            selectionEnd = tmp;
        } else {
            selectionEnd.x++;
        }
        // A position on an empty line has column -1, which starts or ends the selection at 0
        selectionStart.x = Math.max(selectionStart.x, 0);
        selectionEnd.x = Math.max(selectionEnd.x, 0);
    }

    /**
     * Return <code>true</code> if the mouse has moved from mouse down position.
     *
     * @param x mouse x position
     * @param y mouse y position
     * @return <code>true</code> if the mouse has moved
     */
    boolean hasMouseMoved(int x, int y) {
    	return x != selectionDownMouse.x || y != selectionDownMouse.y;
    }

    /**
     * Return text location for mouse pointer location.
     *
     * @param x mouse x position
     * @param y mouse y position
     * @param force if <code>true</code> return a valid position, else return <code>null</code>
     * @return Point with line number in y and character index in x, or null
     */
    Point getTextLocForMouse(int x, int y, boolean force) {
    	Point pt = getLocForMouse(x, y);
    	LOG.debug("getTextLocForMouse {}/{} -> {}", x, y, pt); //$NON-NLS-1$
    	if (pt == null) {
    		return null;
    	}

    	if (pt.y == Integer.MIN_VALUE) {
    		if (!force) {
    			return null;
    		}
    		// Assume top line
    		pt.y = topLine;
    	}
    	if (pt.y == Integer.MAX_VALUE) {
    		if (!force) {
    			return null;
    		}
    		// Assume last line
    		pt.y = bottomLine;
    	}

    	if (pt.x == Integer.MAX_VALUE) {
    		if (!force) {
    			return null;
    		}
    		// Set to end of line
    	}
    	// A click left of the text moves to the end of the previous line. MAX_VALUE is then
    	// clamped to the line end below. On line 0 the column is 0.
    	if (pt.x == Integer.MIN_VALUE) {
    		if (!force) {
    			return null;
    		}
    		if (pt.y > 0) {
        		// Previous line
    			pt.y--;
    			pt.x = Integer.MAX_VALUE;
    		} else {
           		// Assume position zero
    			pt.x = 0;
    		}
    	}

    	// Check if beyond line end
    	String text = getText(pt.y);
    	// On an empty line maxX is -1, so a forced position gets x -1. A non-forced position on
    	// such a line is always null.
    	int maxX = text.length()-1;
		if (pt.x > maxX) {
    		// A MAX_VALUE column means "end of line" and is clamped even without force. Any other
    		// column past the end is a miss.
    		if (!force && pt.x != Integer.MAX_VALUE) {
    			return null;
    		}
    		pt.x = maxX;
    	}
    	return pt;
    }

    /**
     * Return mouse position in line buffer (line number, char index).
     * If mouse position is left of the canvas, the result has line number or char index
     * <code>Integer.MIN_VALUE</code>.
     * If mouse position is right of the canvas, the result has line number or char index
     * <code>Integer.MAX_VALUE</code>.
     * For this to make sense, the canvas must be large enough to display the whole text.
     *
     * @param x mouse position x
     * @param y mouse position y
     * @return Point with char index in x and line number in y, or null if the line buffer is empty
     */
    Point getLocForMouse(int x, int y) {
    	if (lineBuffer.getNumLines() == 0) {
    		return null;
    	}

    	// The mouse y is in client coordinates and the line rectangles are in page coordinates, so
    	// the vertical scroll offset is added first.
    	y += getOffsetY();
    	int py = Integer.MIN_VALUE;
        // A y above a line leaves MIN_VALUE, a y below the last visible line leaves MAX_VALUE, and
        // a hit stops the scan with that line.
        for (int i = topLine; i <= bottomLine; i++) {
        	Rectangle lineRect = getLineRect(i);
        	if (y < lineRect.y) {
        		py = Integer.MIN_VALUE;
        	} else if (y < lineRect.y+lineRect.height) {
            	py = i;
            	break;
        	} else {
        		py = Integer.MAX_VALUE;
        	}
        }

        int px = Integer.MIN_VALUE;
        // We can only handle mouse click for monospace fonts
        if (layoutParams.monospacedWidth > 0 && x >= layoutParams.leftMarkerBarWidth + layoutParams.lineNumWidth) {
        	x -= layoutParams.leftMarkerBarWidth + layoutParams.lineNumWidth;
        	x += getOffsetX();
        	// The character column counts from the start of the text area. With a cell width of 8,
        	// a marker bar of 16, line numbers of 40, x 100 and no horizontal scroll, the column
        	// is (100-56)/8 = 5. A click left of the text area, or with a font that is not
        	// monospaced, keeps MIN_VALUE.
        	px = x / layoutParams.monospacedWidth;
        }

        return new Point(px, py);
    }

    final int markerBarWidth = 16;
    final int minMarkerHeight = 3;

    void paintMarker(GC gc, IStyledLineBuffer.LineMarker marker, int x, int y, int w, int h) {
        CssColor color = marker.color;
        CssColor fillColor = CssColor.lighten(color);
        Color bg = colorCache.getColor(fillColor);
        Color fg = colorCache.getColor(color);
        gc.setForeground(fg);
        gc.setBackground(bg);

        // In SWT, drawRectangle covers w+1 by h+1 pixels, so the outline reaches one pixel beyond
        // the filled area.
        gc.fillRectangle(x, y, w, h);
        gc.drawRectangle(x, y, w, h);
    }

    // -- Public methods --

    /**
     * Dispose allocated resources.
     */
    @Override
    public void dispose() {
        colorCache.dispose();
        super.dispose();
    }

    public int getTabStep() {
		return tabStep;
	}

    public void setTabStep(int tabStep) {
    	// Tab expansion steps by this value, so it must be at least 1. Changing it alters line
    	// widths and therefore needs a new layout.
    	if (tabStep <= 0) {
    		throw new IllegalArgumentException();
    	}
		this.tabStep = tabStep;
        needsLayout = true;
	}

	/**
	 * @return true if show line number
	 */
	public boolean isShowLineNum() {
		return showLineNum;
	}

	/**
	 * @param show
	 *            true if show line number
	 */
    public void setShowLineNum(boolean show) {
    	this.showLineNum = show;
        needsLayout = true;
    }

	/**
	 * @param show
	 *            true if show left marker bar
	 */
    public void setShowLeftMarkerBar(boolean show) {
    	this.showLeftMarkerBar = show;
        needsLayout = true;
    }

	/**
	 * Set foreground.
	 *
	 * @param fg foreground
	 */
	public void setForeground(CssColor fg) {
		this.foregroundColor = fg;
	}

	/**
	 * Set background.
	 *
	 * @param bg background
	 */
	public void setBackground(CssColor bg) {
		this.backgroundColor = bg;
	}

	/**
	 * @param foregroundLineNum the lineNumForeground
	 */
	public void setLineNumForeground(CssColor foregroundLineNum) {
		this.foregroundLineNum = foregroundLineNum;
	}

	/**
	 * @return the lineNumForeground
	 */
	public CssColor getLineNumForeground() {
		return foregroundLineNum;
	}

	/**
	 * @param backgroundLineNum the lineNumBackground
	 */
	public void setLineNumBackground(CssColor backgroundLineNum) {
		this.backgroundLineNum = backgroundLineNum;
	}

	/**
	 * @return the lineNumBackground
	 */
	public CssColor getLineNumBackground() {
		return backgroundLineNum;
	}

	public boolean isWrapAround() {
		return wrapAround;
	}

	public void setWrapAround(boolean wrapAround) {
		this.wrapAround = wrapAround;
        needsLayout = true;
	}

    /**
     * @return current font
     */
    public FontData getFontData() {
    	// A new FontData is returned on each call, holding only name, height and style.
    	FontData fontData = new FontData();
    	fontData.setName(font.getName());
    	fontData.setHeight(font.getHeight());
    	fontData.setStyle(font.getStyle());
        return fontData;
    }

    /**
     * Set new font. Only name, height and style of the font data are used.
     *
     * @param fontData font data
     */
    public void setFontData(FontData fontData) {
    	font = new GCFont(fontData.getName(), fontData.getHeight(), fontData.getStyle());
        needsLayout = true;
    }

    /**
     * @return the lineBuffer
     */
    public ILineBuffer getLineBuffer() {
        return lineBuffer;
    }

    /**
     * Set line buffer to display,
     *
     * @param lineBuffer line buffer
     */
    public void setLineBuffer(ILineBuffer lineBuffer) {
        // Unlike the other setters, this lays out at once, because the line count and heights
        // change with the buffer.
        this.lineBuffer = lineBuffer;
        needsLayout = true;
        layout();
    }

    @Override
    public void resize() {
        Rectangle clientSize = getClientArea();
    	// With an unchanged width only the visible line range is refreshed. setLastClientSize must
    	// run last so the next resize compares against this size.
    	if (clientSize.width == getLastClientSize().x) {
			syncVerticalBar();
			Rectangle viewRect = getViewArea();
			setTopLine(getLineForY(viewRect.y));
			setBottomLine(getLineForY(viewRect.y + viewRect.height));
		} else {
    		// Changed vertical:
    		// If we need already a layout, always do it
    		//
    		// Changed horizontal:
    		// No layout needed if no wraparound
			if (!needsLayout) {
				needsLayout = wrapAround;
			}
	        layout();
		}
        setLastClientSize();
    }

    public void layout() {
        if (needsLayout) {
        	if (doLayout()) {
    			redraw();
        	}
        }

		// Handle scroll to end: restore the active flag in AUTO mode after syncing the scroll bars
		boolean active = scrollToEndActive;
		syncScrollBars();
		if (active && scrollToEnd == ScrollToEnd.AUTO) {
			scrollToEndActive = active; // Restore
	        LOG.debug("Setting scrollToEndActive to {}", scrollToEndActive); //$NON-NLS-1$
		}
		if (scrollToEndActive) {
			scrollVertically(-1);
		}

		update();
    }

    @Override
    protected void syncVerticalBar() {
		super.syncVerticalBar();
		Rectangle viewRect = getViewArea();
		setTopLine(getLineForY(viewRect.y));
		setBottomLine(getLineForY(viewRect.y + viewRect.height));

		// Handle scroll to end mode
		if (scrollToEnd == ScrollToEnd.AUTO) {
			// When the view starts at line 0, following the end is switched off.
			if (topLine <= 0) {
				scrollToEndActive = false;
			} else {
				scrollToEndActive = (bottomLine == lineBuffer.getNumLines()-1);
			}
	        LOG.debug("Setting scrollToEndActive to {}", scrollToEndActive); //$NON-NLS-1$
		}
    }

    private void setTopLine(int line) {
    	// -1 is allowed only for an empty buffer, matching getLineForY.
    	assert line >= 0 && line < lineBuffer.getNumLines() || (line == -1 && lineBuffer.getNumLines() == 0);
    	this.topLine = line;
    }

    private void setBottomLine(int line) {
    	assert line >= 0 && line < lineBuffer.getNumLines() || (line == -1 && lineBuffer.getNumLines() == 0);
    	this.bottomLine = line;
	}

	boolean doLayout() {
        Display display = Display.getCurrent();
        GC gc = new GC(display);
        Font font = newFont(gc);
        gc.setFont(font);
    	// Measures with a temporary GC and font built from the current font data. Both are
    	// disposed before returning.
    	boolean needsLayout = needsLayout(gc);

        font.dispose();
		gc.dispose();
		return needsLayout;
    }

    boolean needsLayout(GC gc) {
    	LayoutParams lp = calcLayoutParams(gc);
    	// Only the fields compared in equals count. An unchanged result skips the page size update
    	// and the redraw.
    	if (lp.equals(layoutParams)) {
        	return false;
        }
    	layoutParams = lp;

		// Set the page size; we may have to redraw the drawing area
		int sizeY = layoutParams.totalLineHeight;
		int sizeX = layoutParams.leftMarkerBarWidth + layoutParams.lineNumWidth + layoutParams.maxLineWidth;
		setPageSize(sizeX, sizeY);
		// Note: syncScrollBars() is called after using returned value

		return true;
    }

    LayoutParams calcLayoutParams(GC gc) {
    	LayoutParams lp = new LayoutParams();
    	FontMetrics fontMetrics = gc.getFontMetrics();
        lp.fontHeight = fontMetrics.getHeight();
        lp.monospacedWidth = FontTools.getMonospacedWidth(gc);

    	if (showLeftMarkerBar) {
    		lp.leftMarkerBarWidth = markerBarWidth;
    	}
        if (showLineNum) {
	        lp.digitWidth = getDigitWidth(gc);
	        // One spare digit beyond the digit count of numLines+1. The width is digits times the
	        // widest digit plus a margin on each side: five digits at 8 pixels with a margin of 4
	        // give 5*8+8 = 48.
	        int lineNumDigits = FormatterTools.getLengthInt(lineBuffer.getNumLines()+1)+1;
	        lp.lineNumWidth = lineNumDigits*lp.digitWidth + 2*horizontalMargin;
        } else {
        	lp.lineNumWidth = 0;
        }
	    int numLines = lineBuffer.getNumLines();
        if (wrapAround) {
        	Rectangle viewRect;

        	GCText gtext = new GCText();
        	GCParagraph gpara = new GCParagraph();
        	gpara.setIndentLeft(new UnitLength(Unit.px, horizontalMargin));
        	GCSpan gspan = new GCSpan("", font, foregroundColor);
        	gpara.addSpan(gspan);
        	gtext.addParagraph(gpara);
        	GCTextbox gtbox = new GCTextbox(gtext);
			gtbox.setRenderMode(RenderMode.EXPAND);
			gtbox.setVerticalAlign(VerticalAlign.TOP);

        	Rectangle rect = getClientArea();
        	lp.viewWidth = rect.width;
        	lp.viewHeight = rect.height;

        	rect.width -= lp.lineNumWidth;

        	GraphicsPrinter gcp = new GraphicsPrinter(gc);
			gcp.setPageSize(rect);
        	gtbox.setRect(gcp.getPageRect());

			TextPrinter tp = new TextPrinter(gcp);

			// Prefix sums: lineHeights[i] is the top y of line i, and lineHeights[i+1] minus that
			// is its height. Hidden lines add zero height. For a font height of 15 and lines
			// visible, hidden, visible the array is [0, 15, 15, 30]. An empty buffer gives [0] and
			// a total height of 0.
			lp.lineHeights = new int[numLines+1];
			lp.lineHeights[0] = 0;
			for (int i = 0; i < numLines; i++) {
				boolean visible = true;
				if (this.lineBuffer instanceof IStyledLineBuffer) {
                    visible = ((IStyledLineBuffer) this.lineBuffer).getLineFormat(i).isVisible();
				}

				if (visible) {
					// The one span is reused. Its text is replaced for each line, and the line is
					// laid out in the view width to measure its wrapped height.
					gspan.setText(getNormalizedText(i));
					GCRenderTextbox rtbox = tp.layout(gtbox);
					viewRect = rtbox.getRectDC();
					lp.lineHeights[i+1] = lp.lineHeights[i] + viewRect.height;
				} else {
					lp.lineHeights[i+1] = lp.lineHeights[i];
				}
			}
			lp.maxLineWidth = rect.width;
			lp.totalLineHeight = lp.lineHeights[numLines];

			tp.dispose();
        } else {
        	// No wrapAround
        	lp.maxLineWidth = 0;
        	lp.lineHeights = new int[numLines+1];
        	lp.lineHeights[0] = 0;
			for (int i = 0; i < numLines; i++) {
				boolean visible = true;
				if (this.lineBuffer instanceof IStyledLineBuffer) {
                    visible = ((IStyledLineBuffer) this.lineBuffer).getLineFormat(i).isVisible();
				}

				if (visible) {
					lp.lineHeights[i+1] = lp.lineHeights[i] + lp.fontHeight;
				} else {
					lp.lineHeights[i+1] = lp.lineHeights[i];
				}

				String line = getNormalizedText(i);
				int width;
	            // -1 means the font is not monospaced, so each line is measured. Otherwise the
	            // width is characters times cell width.
	            if (lp.monospacedWidth == -1) {
	            	width = getStringWidth(gc, line);
	            } else {
	            	width = line.length()*lp.monospacedWidth;
	            }
	            if (width > lp.maxLineWidth) {
	                lp.maxLineWidth = width;
	            }
	        }
			// Adds room for the left indent of horizontalMargin that getParagraph gives every
			// painted line.
			lp.maxLineWidth += horizontalMargin;
			lp.totalLineHeight = lp.lineHeights[numLines];
        }

        return lp;
    }

    int getTopLine() {
    	return getLineForY(getOffsetY());
    }

    /**
     * Get line number for a Y coordinate.
     *
     * @param sy Y coordinate
     * @return line number, or -1 if line buffer is empty
     */
    int getLineForY(final int sy) {
    	int numLines = lineBuffer.getNumLines();
    	if (numLines == 0) {
    		return -1;
    	}
    	IListable<Integer> list = new IListable<Integer>() {
    		@Override
			public int size() {
    			return lineBuffer.getNumLines();
    		}

    		@Override
			public Integer get(int index) {
    			Rectangle rect = getLineRect(index);
    			return rect.y+rect.height-1;
    		}
    	};
    	// Each line is keyed by its last pixel row, which never decreases from one line to the
    	// next. A negative result is decoded as an insertion point, giving the first line whose
    	// bottom is at or below sy. With bottoms 14 and 29, sy 20 gives line 1, and sy 40 is past
    	// the end and is clamped to the last line. Hidden lines repeat the previous bottom.
    	int line = ArraySearch.binarySearch(list, sy, IntComparator.instance);
    	if (line < 0) {
    		line = -line-1;
    	}
    	if (line >= numLines) {
    		line = numLines-1;
    	}
    	return line;
    }

    /* (non-Javadoc)
     * @see org.magicwerk.brownies.swt.widgets.ScrollableCanvas#paint(org.eclipse.swt.graphics.GC,
     *      org.eclipse.swt.graphics.Rectangle)
     */
    @Override
    public void paint(GC gc, Rectangle paintRect) {
        GraphicsPrinter gcp = new GraphicsPrinter(gc);
        TextPrinter tp = new TextPrinter(gcp);
        // An empty buffer gives -1: nothing to paint
        int start = Math.max(getLineForY(paintRect.y), 0);
        int numLines = this.lineBuffer.getNumLines();
        Rectangle lineRect = paintRect;
        for (int i = start; i < numLines; i++) {
        	// Avoid invalid rectangles
        	lineRect = getLineRect(i);
        	// Hidden lines have zero height, and lines ending above the paint area are skipped.
        	if (lineRect.height == 0 || lineRect.y+lineRect.height < paintRect.y) {
        		continue;
        	}
        	if (lineRect.y > (paintRect.y + paintRect.height)) {
                break;
            }

        	// Draw text
        	int dx = layoutParams.leftMarkerBarWidth + layoutParams.lineNumWidth;

        	// Paint line background
        	Rectangle r = new Rectangle(lineRect.x+dx, lineRect.y, lineRect.width-dx, lineRect.height);
        	assert r.x + r.width == getPageSize().x;
        	// Avoid moving mouse cursor to the right and back leaving dirty rectangles.
        	int wid = Math.max(r.width, getClientSize().x);

        	gc.setBackground(colorCache.getColor(backgroundColor));
        	gc.fillRectangle(r.x, r.y, wid-r.x, r.height);

        	gc.setForeground(colorCache.getColor(foregroundColor));
            paintLine(tp, i, r);

            // Show marker bar
            if (showLeftMarkerBar) {
            	// The marker bar and line numbers are drawn at the horizontal scroll offset, so
            	// they stay fixed while the text scrolls.
            	r = new Rectangle(getOffsetX(), lineRect.y, layoutParams.leftMarkerBarWidth, lineRect.height);
            	gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            	gc.fillRectangle(r);
            	ILineBuffer lb = getLineBuffer();
            	// Only styled buffers have markers; the other lines still get their line number.
            	if (lb instanceof IStyledLineBuffer) {
	            	IStyledLineBuffer slb = (IStyledLineBuffer)lb;
	            	IStyledLineBuffer.LineFormat lf = slb.getLineFormat(i);
	            	IStyledLineBuffer.LineMarker m = lf.getMarker();
	            	if (m != null) {
	            		// The marker is inset by one pixel from the top, bottom and left of the bar.
	            		paintMarker(gc, m, r.x+1, r.y+1, markerBarWidth-4, r.height-2);
	            	}
            	}
            }

            // Show line number
	        if (showLineNum) {
	            String lineNum = TypeTools.formatInt(i+1);
	            r = new Rectangle(getOffsetX() + layoutParams.leftMarkerBarWidth, lineRect.y, layoutParams.lineNumWidth, lineRect.height);
	            gc.setForeground(colorCache.getColor(getLineNumForeground()));
	            gc.setBackground(colorCache.getColor(getLineNumBackground()));
	            gc.fillRectangle(r);
	            r.x += horizontalMargin;
				r.width -= 2*horizontalMargin;
				GcTools.drawText(gc, lineNum, r, 12);
	        }
	    }

        // Fill remaining area
        if (lineRect.y+lineRect.height < paintRect.y+paintRect.height) {
        	gc.setBackground(colorCache.getColor(backgroundColor));
        	gc.fillRectangle(paintRect.x, lineRect.y+lineRect.height, paintRect.width,
        			(paintRect.y+paintRect.height)-(lineRect.y+lineRect.height));
        }

        // The render fonts go with the printer's cache; the GC's font before painting is the control's
        tp.dispose();
    }

    /**
     * Requires a computed layout and an index from 0 to numLines-1. The rectangle spans the whole
     * page width.
     */
    Rectangle getLineRect(int index) {
    	int y = layoutParams.lineHeights[index];
    	int height = layoutParams.lineHeights[index+1] - y;

    	return new Rectangle(0, y, getPageSize().x, height);
    }

    int getTotaLineHeight() {
    	return layoutParams.totalLineHeight;
    }

    /**
     * Create Font for parameters.
     */
    private Font newFont(GC gc) {
        return new Font(gc.getDevice(), getFontData());
    }

    public static GCFont getGCFont(Font font) {
    	// Only the first FontData entry is used.
    	FontData fontData = font.getFontData()[0];
    	return new GCFont(fontData.getName(), fontData.getHeight(), fontData.getStyle());
    }

    public static CssColor getCssColor(Color color) {
    	return new CssColor(color.getRed(), color.getGreen(), color.getBlue());
    }

    private int getDigitWidth(GC gc) {
        int digitWidth = 0;
        // Takes the widest digit so line numbers fit even when digits differ in width.
        for (char c = '0'; c <= '9'; c++) {
            String str = String.valueOf(c);
            int width = getStringWidth(gc, str);
            if (width > digitWidth) {
                digitWidth = width;
            }
        }
        return digitWidth;
    }

    private int getStringWidth(GC gc, String line) {
        return gc.stringExtent(line).x;
    }

    /**
     * Paint one line of text.
     *
     * @param tp text printer
     * @param line line number
     * @param rect rectangle to paint into
     */
	private void paintLine(TextPrinter tp, int line, Rectangle rect) {
		GCParagraph para = getParagraph(line);
		drawText(tp, para, rect);
	}

    /**
     * Return text of line buffer.
     *
     * @return text of line buffer
     */
    String getDisplayText() {
    	StringBuilder buf = new StringBuilder();
        IStyledLineBuffer slb = (IStyledLineBuffer) this.lineBuffer;
        int num = slb.getNumLines();
        for (int i = 0; i < num; i++) {
        	IStyledLineBuffer.LineFormat format = slb.getLineFormat(i);
        	if (format.isVisible()) {
        		buf.append(slb.getLine(i));
        	}
        }
        return buf.toString();
    }

    /**
     * Return whether selection is active or not.
     */
    public boolean hasSelection() {
    	return selectionStart != null;
    }

    /**
     * Return selected text (or <code>null</code> if no text is selected).
     */
    public String getSelectionText() {
    	if (selectionStart == null) {
    		return null;
    	}

		StringBuilder buf = new StringBuilder();
		String line = getText(selectionStart.y);
    	if (selectionEnd.y == selectionStart.y) {
			buf.append(line.substring(selectionStart.x, selectionEnd.x));
		} else {
			buf.append(line.substring(selectionStart.x));
	    	// Middle lines are appended whole. Lines are joined as stored, with no separator
	    	// added.
	    	for (int i = selectionStart.y + 1; i < selectionEnd.y; i++) {
	    		buf.append(getText(i));
	    	}
			line = getText(selectionEnd.y);
	    	buf.append(line.substring(0, selectionEnd.x));
		}
    	String selection = buf.toString();
		LOG.debug("Selection ({})", selection); //$NON-NLS-1$
		return selection;
    }

    /**
     * Return original (raw) text for given line.
     *
     * @param line line number
     * @return original text for given line
     */
    String getText(int line) {
    	return lineBuffer.getLine(line);
    }

    /**
     * Return normalized text for given line.
     *
     * @param line line number
     * @return normalized text for given line
     */
    String getNormalizedText(int line) {
    	String text = getText(line);
    	if (showWhitespaces) {
			// Tabs are expanded at tabStep. replaceChars swaps space, CR and LF for visible signs
			// one for one, so the line length and column positions stay the same.
			text = TextTabs.normalizeTabs(text, tabStep, TAB_SIGN, 0);
			// Handle white spaces
			text = StringUtils.replaceChars(text, " \r\n", "" + SPACE_SIGN + CARRIAGE_RETURN_SIGN + LINE_FEED_SIGN); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			text = TextTabs.normalizeTabs(text, tabStep);
		}
		return text;
    }

    /**
     * Get selection interval for given line, or <code>null</code> if line is not selected.
     * The returned <code>Point</code> object x param is the start index of selection, the y param the exclusive
     * end index of selection.
     *
     * @param line line number
     * @return selection interval for line, or <code>null</code> if line is not selected
     */
    Point getSelection(int line) {
    	if (selectionEnd != null) {
    		int selStart = -1;
    		// Lines after the start line up to the end line are selected from column 0. Lines
    		// before the end line are selected to their full raw length. The end column is
    		// exclusive.
    		if (selectionStart.y < line && selectionEnd.y >= line) {
    			selStart = 0;
    		} else if (selectionStart.y == line) {
    			selStart = selectionStart.x;
    		}
    		if (selStart != -1) {
    			int selEnd = -1;
    			if (selectionEnd.y > line) {
    				selEnd = getText(line).length();
    			} else {
    				selEnd = selectionEnd.x;
    			}
    			LOG.debug("selStart/selEnd: {}/{}", selStart, selEnd); //$NON-NLS-1$
    			return new Point(selStart, selEnd);
    		}
    	}
    	return null;
    }

    static IStyledLineBuffer.TextFormat selectionFormat = new IStyledLineBuffer.TextFormat();
    static {
        selectionFormat.setBackgroundColor(CssColor.OLIVE);
        selectionFormat.setTextColor(CssColor.MAROON);
    }

    /**
     * Return line format to use for given line format.
     *
     * @param lf current line format, or null
     * @param sel selection range to apply
     * @return updated line format
     */
    static IStyledLineBuffer.LineFormat applySelection(IStyledLineBuffer.LineFormat lf, Point sel) {
        IStyledLineBuffer.LineFormat lfSelection;
        if (lf != null) {
        	// The selection goes into a new LineFormat built from lf, or into an empty one when lf
        	// is null.
        	lfSelection = new IStyledLineBuffer.LineFormat(lf);
        } else {
        	lfSelection = new IStyledLineBuffer.LineFormat();
        }

        IStyledLineBuffer.SpanFormat selFormat = new IStyledLineBuffer.SpanFormat();
		selFormat.setBackgroundColor(selectionFormat.getBackgroundColor());
		selFormat.setTextColor(selectionFormat.getTextColor());
		selFormat.setStart(sel.x);
		selFormat.setEnd(sel.y);

		List<IStyledLineBuffer.SpanFormat> spanFormats = lfSelection.getSpanFormats();
		// Without span formats the selection is the only span.
		if (spanFormats == null) {
			// If we have no existing formats, we just need to set selection format
			lfSelection.setSpanFormats(GapList.create(selFormat));
			return lfSelection;
		}
		// The copy of lf shares the span formats with the line buffer, which must stay unchanged
		spanFormats = GapList.create(spanFormats).map(IStyledLineBuffer.SpanFormat::new);
		lfSelection.setSpanFormats(spanFormats);

        // The state in "on" is -1 before the selection is placed, 0 while spans overlapping the
        // selection are being trimmed or removed, and 1 once it is placed and the scan can stop.
        // Spans are taken in list order, with start and end compared against sel.x and sel.y, the
        // selection's start and exclusive end.
        int on = -1;
        loop:
        for (int i = 0; i < spanFormats.size(); i++) {
        	IStyledLineBuffer.SpanFormat sf = spanFormats.get(i);
        	switch (on) {
        	case -1: // Not on selection
        		if (sf.getEnd() < sel.x) {
        			// Before selection
        			// Continue
        		} else if (sf.getStart() > sel.y) {
        			// After selection -> we need selection
    				lfSelection.getSpanFormats().add(i, selFormat);
    				on = 1;
    				break loop;
        		} else if (sf.getStart() >= sel.x && sf.getEnd() <= sel.y) {
        			// Selection has substitued last format
        			lfSelection.getSpanFormats().set(i, selFormat);
					on = 0;
        		} else {
        			// Selection has potentially split last format
            		assert sf.getStart() <= sel.y;
            		if (sf.getStart() < sel.x) {
            			// Selection starts inside the format: it keeps the part before, a copy of it the part after
            			IStyledLineBuffer.SpanFormat sfAfter = new IStyledLineBuffer.SpanFormat(sf);
            			sf.setEnd(sel.x);
            			sf = sfAfter;
            			lfSelection.getSpanFormats().add(++i, sf);
            		}
        			lfSelection.getSpanFormats().add(i, selFormat);
        			sf.setStart(sel.y);
        			on = 0;
        		}
        		break;
        	case 0: // On selection
        		if (sf.getStart() > sel.y) {
        			// Selection is already ok
        			on = 1;
        			break loop;
        		} else if (sf.getEnd() > sel.y) {
        			// Selection is short at end
        			sf.setStart(sel.y);
        			on = 1;
        			break loop;
        		} else {
        			// Selection covers format completely
        			lfSelection.getSpanFormats().remove(i);
        			i--;
        		}
        		break;
        	}
        }
        // If the loop never left state -1, every span ends before the selection starts, so the
        // selection goes last.
        if (on == -1) {
        	// Selection is after all formats, append it
        	lfSelection.getSpanFormats().add(selFormat);
        }
        return lfSelection;
    }

    /**
     * Return paragraph drawn for given line.
     *
     * @param line line number
     * @return paragraph
     */
	GCParagraph getParagraph(int line) {
		Point sel = getSelection(line);
    	String text = getNormalizedText(line);
    	IStyledLineBuffer.LineFormat format = null;
        if (this.lineBuffer instanceof IStyledLineBuffer) {
			format = ((IStyledLineBuffer) this.lineBuffer).getLineFormat(line);
        }
        if (sel != null) {
			format = applySelection(format, sel);
        }

    	// Get background / text colors
    	IStyledLineBuffer.TextFormat lf = null;
    	if (format != null) {
			lf = format.getLineFormat();
    	}
        CssColor textColor;
        CssColor backgroundColor;
        if (lf != null) {
        	textColor = lf.getTextColor();
        	backgroundColor = lf.getBackgroundColor();
        } else {
        	textColor = this.foregroundColor;
        	backgroundColor = this.backgroundColor;
        }

        GCParagraph gpara = new GCParagraph();
    	gpara.setIndentLeft(new UnitLength(Unit.px, horizontalMargin));
        List<IStyledLineBuffer.SpanFormat> spanFormats = null;
    	if (format != null) {
    		spanFormats = format.getSpanFormats();
    	}
        if (spanFormats == null) {
        	// Default drawing
        	GCSpan gspan = new GCSpan(gpara, text, this.font, textColor);
        	gspan.setBackFillColor(backgroundColor);
        } else {
        	String t = getText(line);
        	IntGapList offsets = TextTabs.getNormalizedTabsOffsets(t, tabStep);
        	int end = 0;
        	int add = 0;
        	for (int i = 0; i < spanFormats.size(); i++) {
                IStyledLineBuffer.SpanFormat sf = spanFormats.get(i);

                // Get start / end
                int start = sf.getStart();
        		// offsets holds pairs. Each pair whose first value is at or before the span start
        		// is consumed, and "add" becomes second minus first minus one. That shift moves
        		// positions in the raw text to the matching positions in the tab-expanded text.
        		if (offsets != null) {
	                // Consume all tab offsets up to the span start
	                for (;;) {
	                	int s = offsets.get(0);
	                	if (s > start) {
	                		break;
	                	}
	                	offsets.removeFirst();
	                	add = offsets.removeFirst()-s-1;
	                    if (offsets.isEmpty()) {
	                    	offsets = null;
	                    	break;
	                    }
	                }
        		}
        		// add is never reset, so the shift of the last consumed pair carries over to every
        		// later boundary on the line.
        		start += add;

                // Spans must be ordered and must not overlap. The gap since the previous span's
                // end is drawn in the line colors.
                assert start >= end;
                if (start > end) {
                	String str = text.substring(end, start);
            		GCSpan gspan = new GCSpan(gpara, str, this.font, textColor);
                    gspan.setBackFillColor(backgroundColor);
                }
                end = sf.getEnd();
        		// The end boundary is shifted the same way, so the span covers exactly its
        		// tab-expanded characters.
        		if (offsets != null) {
	                // See comments above
	                for (;;) {
	                	int s = offsets.get(0);
	                	if (s > end) {
	                		break;
	                	}
	                	offsets.removeFirst();
	                	add = offsets.removeFirst()-s-1;
	                    if (offsets.isEmpty()) {
	                    	offsets = null;
	                    	break;
	                    }
	                }
        		}
        		end += add;
                CheckTools.check(end >= start);

                if (end > start) {
                	String str = text.substring(start, end);
            		GCSpan gspan = new GCSpan(gpara, str, this.font, sf.getTextColor());
                    gspan.setBackFillColor(sf.getBackgroundColor());
                }
            }
            // Text after the last span keeps the line colors.
            int len = text.length();
            CheckTools.check(len >= end);
            if (len > end) {
                String str = text.substring(end, len);
                GCSpan gspan = new GCSpan(gpara, str, this.font, textColor);
                gspan.setBackFillColor(backgroundColor);
            }
        }
		return gpara;
    }

    public static void drawText(TextPrinter tp, GCParagraph gpara, Rectangle rect) {
		GCTextbox gtbox = new GCTextbox();
        gtbox.setRenderMode(RenderMode.EXPAND);
        GCText gtext = new GCText();
        gtext.addParagraph(gpara);
        gtbox.setText(gtext);

        GraphicsPrinter gcp = tp.getGraphicsPrinter();
        gcp.setPageSize(rect);
		gtbox.setRect(gcp.getPageRect());
		GCRenderTextbox rtbox = tp.layout(gtbox);
        rtbox.render();
    }

    public static void drawTextNotUsed(GC gc, String text, GCFont font, CssColor color, Rectangle rect) {
		GCText gtext = new GCText();
		GCParagraph gpara = new GCParagraph();
		new GCSpan(gpara, text, font, color);
		gtext.addParagraph(gpara);
		GCTextbox gtbox = new GCTextbox(gtext);

		gtbox.setRenderMode(RenderMode.EXPAND);

    	GraphicsPrinter gcp = new GraphicsPrinter(gc);
		gcp.setPageSize(rect);
        gtbox.setRect(gcp.getPageRect());

		TextPrinter tp = new TextPrinter(gcp);
		GCRenderTextbox rtbox = tp.layout(gtbox);

        rtbox.render();
		tp.dispose();
    }

    public static Rectangle getTextExtent(GC gc, String text, GCFont font, CssColor color, Rectangle rect) {
		GCText gtext = new GCText();
		GCParagraph gpara = new GCParagraph(text, font, color);
		gtext.addParagraph(gpara);
		GCTextbox gtbox = new GCTextbox(gtext);

		gtbox.setRenderMode(RenderMode.EXPAND);
		gtbox.setVerticalAlign(VerticalAlign.TOP);

    	GraphicsPrinter gcp = new GraphicsPrinter(gc);
		gcp.setPageSize(rect);
        gtbox.setRect(gcp.getPageRect());

		TextPrinter tp = new TextPrinter(gcp);
		GCRenderTextbox rtbox = tp.layout(gtbox);

		Rectangle r = rtbox.getRectDC();

		tp.dispose();
		return r;
    }

    public void drawCursor(int x, int y) {
        Caret caret = getCaret();
        getLineRect(y);
        caret.setBounds(50, 50, 2, 32);
        caret.setVisible(true);
    }
}
