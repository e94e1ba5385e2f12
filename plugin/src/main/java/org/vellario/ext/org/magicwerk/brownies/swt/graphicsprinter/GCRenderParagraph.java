package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.vellario.ext.org.magicwerk.brownies.core.PrintTools;

/**
 * A rendered paragraph. This is an intermediate structure used to render a complete GCText using GraphicsPrinter.
 * This class is at a rendering level.
 * It consists of multiple GCRenderLine objects.
 *
 */
public class GCRenderParagraph {
    
    //@formatter:off

    GCParagraph para;
    ArrayList<GCRenderLine> rlineList = new ArrayList<GCRenderLine>();
    
    Rectangle bbox;
    
    int x0Listing;
    
    GCRenderParagraph(GCParagraph para) {
    	this.para = para;
    }
    
    public Rectangle getBBox() {
    	return this.bbox;
    }
    
    //@formatter:on
    
    public int getRenderLine(Point pt)
    {
    	// Returns the last line whose top lies at or above pt.y. Points above the first line give
    	// 0, points below the last give the last index, and an empty list also gives 0.
    	int i = 1;
    	for( ; i < this.rlineList.size(); i++)
    	{
    		GCRenderLine nextLine = this.rlineList.get(i);
    		if (pt.y < nextLine.bbox.y) {
    			return i - 1;
    		}
    	}
    	
    	return i - 1;
    }
    
    
    public GCRenderLine getLastRenderedLine() {
    	// Returns null rather than throwing when no line has been rendered yet.
    	if (this.rlineList.size() == 0) return null;
    	return this.rlineList.get(this.rlineList.size() - 1);
    }
    
	public GCRenderLine getRenderLine(int index) {
		return this.rlineList.get(index);
	}

    
    @Override
    public String toString() {
        return "GCRenderParagraph (" + this.bbox + "): " + PrintTools.printToString(this.rlineList);
    }
    
}
