/*
 * Holds two list settings, a marker string and an indent length, each with a default value and a
 * plain getter and setter.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

public class Listing {
    private String listString = "\u2022";
    /**
     * The indent defaults to 12 points, and setIndent stores the given object rather than a copy
     * of it.
     */
    private UnitLength indent = new UnitLength(Unit.pt, 12);

    public UnitLength getIndent() {
        return indent;
    }

    public void setIndent(UnitLength indent) {
        this.indent = indent;
    }

    public String getListString() {
        return listString;
    }

    public void setListString(String listString) {
        this.listString = listString;
    }
}
