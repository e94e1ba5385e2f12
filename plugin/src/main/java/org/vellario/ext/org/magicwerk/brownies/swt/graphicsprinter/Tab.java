/*
 * Describes a tab stop by its position as a unit length; the constructor always sets its alignment
 * to left.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

public class Tab {

    private UnitLength pos;

    // Alignment for this Tab
    private AlignTab align;

    public Tab(UnitLength pos) {
        this.pos = pos;
        this.align = AlignTab.LEFT;
    }

    public UnitLength getPos() {
        return pos;
    }

}
