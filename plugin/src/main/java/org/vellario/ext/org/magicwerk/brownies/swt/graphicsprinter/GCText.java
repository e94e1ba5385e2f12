package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.PrintTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;

/**
 * A text represents multiple paragraphs which will be rendered one below the other. This can be a paragraph of a document but also a complete document
 * consiting of multiple paragraphs.
 * <p>
 * This class is at a <i>semantic level</i>.
 */
public class GCText {

    //@formatter:off
    
    private ArrayList<GCParagraph> paraList = new ArrayList<GCParagraph>();

    //@formatter:on
    
	    /**
     * Construct GCText as copy of specified GCText.
     * 
     * @param that GCText to copy
     */
    public GCText(GCText that) {
        // Fields are copied reflectively, then paraList is rebuilt from copies of each paragraph,
        // so the two texts share neither the list nor the paragraphs.
        ReflectTools.copy(that, this);

        this.paraList = new ArrayList<GCParagraph>(that.paraList.size());
        for (GCParagraph para : that.paraList) {
            this.paraList.add(new GCParagraph(para));
        }
    }

    /**
     * Construct empty text.
     * To add paragraphs to the text use method addParagraph(GCParagraph).
     */
    public GCText() {
	}

    /**
     * Add paragraph at end of text.
     * 
     * @param para paragraph to add
     */
    public void addParagraph(GCParagraph para)
    {
    	this.paraList.add(para);
    }
    
    /**
     * Remove paragraph.
     * 
     * @param index paragraph index
     */
    public void removeParagraph(int index)
    {
    	// Throws IndexOutOfBoundsException for an index outside 0..getNumParagraphs()-1.
    	this.paraList.remove(index);
    }

    /**
     * Return number of paragraphs.
     * 
     * @return number of paragraphs
     */
    public int getNumParagraphs()
    {
    	return this.paraList.size();
    }
    
    
    /**
     * Return specified paragraph.
     * 
     * @param index paragraph index
     * @return paragraph
     */
    public GCParagraph getParagraph(int index)
    {
    	return this.paraList.get(index);
    }

    
    /**
     * Return paragraphs.
     * 
     * @return paragraphs
     */
    public List<GCParagraph> getParagraphs()
    {
    	// Returns the internal list itself, so changes made through it modify this text.
    	return this.paraList;
    }
    
    @Override 
    public String toString() {
    	return PrintTools.printToString(this.paraList);
    }
    
}
