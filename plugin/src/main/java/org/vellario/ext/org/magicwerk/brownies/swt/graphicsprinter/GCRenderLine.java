package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.vellario.ext.org.magicwerk.brownies.core.PrintTools;

/**
 * A rendered line. This is an intermediate structure used to render a complete GCText using GraphicsPrinter.
 * This class is at a rendering level.
 * It consists of multiple GCRenderSpan objects.
 *
 */
public class GCRenderLine {

    //@formatter:off
    
    ArrayList<GCRenderSpan> rspanList = new ArrayList<GCRenderSpan>();

    /**
     * The sum of leading, ascent and descent becomes the line height in finishLine.
     */
    int leading;
    int ascent;
    int descent;
    
    Rectangle bbox;
    
    String renderText;
    /**
     * charRenderPos holds the left x of each character plus one final entry for the right edge of
     * the last character, so its length is renderText length + 1.
     */
    int[] charRenderPos;
    
    //@formatter:on
    
    /**
     * Return the character position in the line nearest to the specified point.
     * Points left of or above the line return 0, points right of or below the line return the last position.
     * 
     * @param pt point
     * @return render position
     */
    public int getRenderPos(Point pt) {
    	// Points outside the bounding box clamp to the first or the last position.
    	if (pt.x < this.bbox.x || pt.y < this.bbox.y)
    	{
    		return 0;
    	}
    	if (pt.x > this.bbox.x + this.bbox.width || pt.y > this.bbox.y + this.bbox.height)
    	{
    		return this.charRenderPos.length - 1;
    	}
    	
    	int lastPos = this.charRenderPos[0];
    	for(int i = 1; i < this.charRenderPos.length; i++) {
    		// A point maps to the boundary nearest to it. For example, positions 0,10,20 and x=12:
    		// the midpoint 15 exceeds 12, so 1 is returned.
    		if (pt.x < (lastPos + this.charRenderPos[i]) / 2) {
    			return i - 1;
    		}
    		lastPos = this.charRenderPos[i];
    	}
    	
    	return this.charRenderPos.length - 1;
    }
    
    
    /**
     * Requires a non-empty rspanList and a set bbox. The line appends itself to the paragraph
     * before it is measured.
     */
    void finishLine(GCRenderParagraph rpara, GraphicsPrinter gp, Align align) {
    	rpara.rlineList.add(this);
    	
        this.bbox.height = this.leading + this.ascent + this.descent;
    
		int numSpans = this.rspanList.size(); 
        GCRenderSpan lastRspan = this.rspanList.get(numSpans - 1);
        String lastRspanText = lastRspan.getRenderText();
        int lastRspanTextLen = lastRspanText.length();
        // Trailing spaces of the last span are cut by moving renderEndIndex back, so they add
        // neither width nor alignment space.
        for(;lastRspanTextLen > 0; lastRspanTextLen--,lastRspan.renderEndIndex--) {
        	if (lastRspanText.charAt(lastRspanTextLen - 1) != ' ') break;
        }
        
        // The last span is measured again only when spaces were actually cut.
        if (lastRspanTextLen != lastRspanText.length()) {
	        GCRenderFont rfont = lastRspan.rfont;
	        gp.setFont(rfont.font);
	        int renderWidth = gp.stringWidth(lastRspan.getRenderText());
	        lastRspan.rect.width = renderWidth;        	
        }
        
		int renderTextLen = 0;
        for (GCRenderSpan rspan : this.rspanList) {
            renderTextLen += rspan.getRenderTextLength(); 
            // Every span gets the full line height.
            rspan.rect.height = this.bbox.height;
        }
        
        int renderWidthSpaces = 0;

        int pos = 0;
        int renderPos = this.bbox.x;

        // The extra slot holds the position after the last character.
        this.charRenderPos = new int[renderTextLen + 1];

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < this.rspanList.size(); i++) 
        {
            GCRenderSpan rspan = this.rspanList.get(i);
	        GCRenderFont rfont = rspan.rfont;
	        
            gp.setFont(rfont.font);
            
            String spanRenderText = rspan.getRenderText();
            int len = spanRenderText.length();
            for (int j = 0; j < len; j++)
            {
            	String renderChar = spanRenderText.substring(j,j+1);
            	
            	this.charRenderPos[pos] = renderPos;
            	
                int renderWidth = GCRenderTextbox.getStringWidth(gp, renderChar);
            	
            	renderPos += renderWidth;
            	
            	if (renderChar.equals(" ")) {
            		renderWidthSpaces += renderWidth;
            	}
            	pos++;
            }
            
            // The end position of each span is overwritten by the next span's first character at
            // the same x, so only the last span's end remains.
            this.charRenderPos[pos] = renderPos;
            buf.append(spanRenderText);
        }
        
        assert(pos == renderTextLen);
        renderText = buf.toString();
        
        
        if (align == Align.LEFT) {
        	// nothing to do
        	return;
        }
        
        GCRenderSpan lastRSpan = this.rspanList.get(this.rspanList.size() - 1);
        // The unused width runs from the right edge of the last span to the right edge of the line
        // box.
        int widthUnused = (this.bbox.x + this.bbox.width) - (lastRSpan.rect.x + lastRSpan.rect.width);
        if (align == Align.CENTER || align == Align.RIGHT) {
        	// shift line by unused width (half of it for center alignment)
        	int dx =  widthUnused;
            // Integer halving: for example, 7 px unused shifts a centered line by 3.
            if (align == Align.CENTER) dx = dx / 2;
            
            for(GCRenderSpan rspan : this.rspanList) {
                rspan.rect.x += dx;
            }
            
            for(int i = 0; i < this.charRenderPos.length; i++) {
               	this.charRenderPos[i] += dx;
            }
            
            return;
        }
        
        assert(align == Align.JUSTIFY);

        if (renderWidthSpaces == 0) {
            // No spaces in line => stretch all characters
            int dx = 0;
	        pos = 0;

	        // slen counts the remaining gaps. Each character adds round(remaining / slen), so the
	        // rounding is spread out and the total matches exactly. For example, 10 px over 5
	        // characters gives 3,2,3,2 and 0 for the last. A single character takes it all.
	        int slen = Math.max(renderText.length() - 1, 1);
        	for(int i = 0; i < this.rspanList.size(); i++)
        	{
        		GCRenderSpan rspan = this.rspanList.get(i);
        		rspan.rect.x += dx;

	            String spanRenderText = rspan.getRenderText();
	            int len = spanRenderText.length();
	            for (int j = 0; j < len; j++)
	            {
	            	int addDx = Math.round(widthUnused / (float) slen);
	         	 	widthUnused -= addDx;
	         	 	dx += addDx;
	         	 	rspan.rect.width += addDx;
	            	
	           	 	// Each character moves by the shift accumulated before it, so the first
	           	 	// character stays in place.
	           	 	this.charRenderPos[pos] += dx - addDx;
	           	 	pos++;
	           	 	slen--;
                }
        	}
        	// The right edge after the last character moves by the whole shift
        	this.charRenderPos[pos] += dx;
        	
        	assert(widthUnused == 0);
        }
        else {
            // Stretch spaces to get desired alignment
            int dx = 0;
	        pos = 0;
        	for(int i = 0; i < this.rspanList.size(); i++)
        	{
        		GCRenderSpan rspan = this.rspanList.get(i);
        		rspan.rect.x += dx;

	            String spanRenderText = rspan.getRenderText();
	            int len = spanRenderText.length();
	            for (int j = 0; j < len; j++)
	            {
	            	int addDx = 0;
	            	
	            	String renderChar = spanRenderText.substring(j,j+1);
	            	if (renderChar.equals(" ")) {
	            		int charWidth = this.charRenderPos[pos + 1] - this.charRenderPos[pos];
	            		// Each space gets a share of the remaining width in proportion to its own
	            		// width. Both remainders shrink as spaces are processed, so rounding evens
	            		// out. For example, 10 px over three 4-px spaces gives 3,4,3.
	            		addDx = Math.round(widthUnused / (float) renderWidthSpaces * charWidth); 
	            		widthUnused -= addDx;
	            		renderWidthSpaces -= charWidth;
	            		dx += addDx;
	            		rspan.rect.width += addDx;
	            	}
	            	
	           	 	this.charRenderPos[pos] += dx - addDx;
	           	 	pos++;
	            }
        	}
        	this.charRenderPos[pos] += dx;

        	assert(widthUnused == 0);        		
        }
    }
    
    @Override
    public String toString() {
        return "GCRenderLine (" + this.bbox + "): " + PrintTools.printToString(this.rspanList);
    }
    
    
}
