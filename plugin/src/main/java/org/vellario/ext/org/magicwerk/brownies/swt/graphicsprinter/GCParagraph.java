package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.PrintTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * A paragraph of text represents a sequence of GCSpan objects which will be rendered in a line or multiple lines.
 * <p>
 * This class is at a <i>semantic level</i>, to render a paragraph use the class {@link GCRenderParagraph}.
 * <p>
 */
public class GCParagraph {

    //@formatter:off
    
    private ArrayList<GCSpan> spanList = new ArrayList<GCSpan>();
    
    /**
     * The defaults are left alignment and zero spacing and indents, measured in points.
     */
    private Align align = Align.LEFT;
    
    private UnitLength spacingBefore = new UnitLength(Unit.pt, 0.0);
    private UnitLength spacingAfter = new UnitLength(Unit.pt, 0.0);
    
    private UnitLength indentLeft = new UnitLength(Unit.pt, 0.0);
    private UnitLength indentRight = new UnitLength(Unit.pt, 0.0);
    private UnitLength indentFirstLine = new UnitLength(Unit.pt, 0.0);

    /**
     * Null means the paragraph has no tab stops or no listing.
     */
    private Tabs tabs = null;
    private Listing listing = null;
    
	/**
	 * Background fill, border color and border width stay null unless set.
	 */
	private CssColor backFillColor;
	private CssColor backBorderColor;
	private UnitLength backBorderWidth;

    //@formatter:on

    /**
     * Construct GCParagraph as copy of specified GCParagraph.
     * 
     * @param that GCParagraph to copy
     */
    public GCParagraph(GCParagraph that) {
        // Fields are copied reflectively first. spanList is then replaced by a new list of span
        // copies, so the two paragraphs share neither the list nor its spans.
        ReflectTools.copy(that, this);
        
        spanList = new ArrayList<GCSpan>(that.spanList.size());
        for (GCSpan span : that.spanList)
            spanList.add(new GCSpan(span));
    }
    
    public Listing getListing() {
		return listing;
	}

	public void setListing(Listing listing) {
		this.listing = listing;
	}

	/**
     * Construct empty paragraph.
     * To add contents to the paragraph use method addSpan().
     */
    public GCParagraph() {
    }
    
    public Tabs getTabs() {
		return tabs;
	}

	public void setTabs(Tabs tabs) {
		this.tabs = tabs;
	}

    /**
     * Construct a paragraph containing text to be rendered using specified font in black color.
     * 
     * @param text text
     * @param font font
     */
    public GCParagraph(String text, GCFont font) {
        this(text, font, CssColor.BLACK);
    }

    /**
     * Construct a paragraph containing text to be rendered using specified font and color.
     * 
     * @param text text
     * @param font font
     * @param color color
     */
    public GCParagraph(String text, GCFont font, CssColor color) {
    	// Field initializers run before this body, so spanList already exists here.
    	spanList.add(new GCSpan(text, font, color));
    }
    
    public UnitLength getIndentFirstLine() {
		return indentFirstLine;
	}

	public void setIndentFirstLine(UnitLength indentFirstLine) {
		this.indentFirstLine = indentFirstLine;
	}

	public UnitLength getIndentLeft() {
		return indentLeft;
	}

	public void setIndentLeft(UnitLength indentLeft) {
		this.indentLeft = indentLeft;
	}

	public UnitLength getIndentRight() {
		return indentRight;
	}

	public void setIndentRight(UnitLength indentRight) {
		this.indentRight = indentRight;
	}

	public UnitLength getSpacingAfter() {
		return spacingAfter;
	}

	public void setSpacingAfter(UnitLength spacingAfter) {
		this.spacingAfter = spacingAfter;
	}

	public UnitLength getSpacingBefore() {
		return spacingBefore;
	}

	public void setSpacingBefore(UnitLength spacingBefore) {
		this.spacingBefore = spacingBefore;
	}

	/**
     * Return alignment.
     * 
     * @return alignment
     */
    public Align getAlign() {
        return align;
    }
    
    
    /**
     * Set alignment.
     * 
     * @param align alignment
     */
    public void setAlign(Align align) {
        this.align = align;
    }

    /**
     * Add a text span at the end of the paragraph.
     * 
     * @param span text span
     */
    public void addSpan(GCSpan span)
    {
    	spanList.add(span);
    }
    
    /**
     * Remove span.
     * 
     * @param index span index
     */
    public void removeSpan(int index) {
    	// Throws IndexOutOfBoundsException for an index outside 0..getNumSpans()-1.
    	spanList.remove(index);
    }
    
    
    /**
     * Remove all spans.
     */
    public void removeSpans() {
    	spanList.clear();
    }
    
    
    /**
     * Return index of specified span.
     * If not available return -1.
     * 
     * @param span span
     * @return span index
     */
    public int indexOfSpan(GCSpan span) {
    	return spanList.indexOf(span);
    }
    
    
    /**
     * Return number of spans.
     * 
     * @return number of spans
     */
    public int getNumSpans() {
        return spanList.size();
    }
    
    /**
     * Return specified span.
     * 
     * @param index span index
     * @return span
     */
    public GCSpan getSpan(int index) {
    	return spanList.get(index);
    }

    /**
     * Return spans of paragraph.
     * 
     * @return spans of paragraph
     */
    public List<GCSpan> getSpans() {
    	// Returns the internal list itself, so changes made through it modify the paragraph.
    	return spanList;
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

    @Override
    public String toString() {
        return PrintTools.printToString(spanList);
    }
	
}
