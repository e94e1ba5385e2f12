package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.print.PrintTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;

/**
 * Text contents.
 * 
 */
public class GCText {

    private ArrayList<GCParagraph> paraList = new ArrayList<GCParagraph>();

    public GCText(GCText that) {
        ReflectTools.copy(that, this);

        this.paraList = new ArrayList<GCParagraph>(that.paraList);
        // The new list holds copies made by GCParagraph's copy constructor, not the paragraph
        // objects of 'that'.
        this.paraList = new ArrayList<GCParagraph>(that.paraList.size());
        for (GCParagraph para : that.paraList) {
            this.paraList.add(new GCParagraph(para));
        }
    }

    public GCText() {
    }

    public void addParagraph(GCParagraph para) {
        paraList.add(para);
    }

    /**
     * The index must be in range, otherwise ArrayList throws IndexOutOfBoundsException.
     */
    public void removeParagraph(int index) {
        paraList.remove(index);
    }

    public int getNumParagraphs() {
        return paraList.size();
    }

    public GCParagraph getParagraph(int index) {
        return paraList.get(index);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this text.
     */
    public List<GCParagraph> getParagraphs() {
        return paraList;
    }

    @Override
    public String toString() {
        return PrintTools.printToString(paraList);
    }
}
