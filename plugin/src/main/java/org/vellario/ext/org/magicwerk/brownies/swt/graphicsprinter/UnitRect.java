/*
 * Rectangle given by two corner points, all in a single unit.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Rectangle with coordinates x0, y0 and x1, y1 with unit.
 */
public class UnitRect {

    public Unit unit;

    public double x0;
    public double y0;

    public double x1;
    public double y1;

    public UnitRect(Unit unit, double x0, double y0, double x1, double y1) {
        this.unit = unit;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    public UnitRect(UnitRect urect) {
        unit = urect.unit;
        x0 = urect.x0;
        y0 = urect.y0;
        x1 = urect.x1;
        y1 = urect.y1;
    }

    /**
     * Uses %f, so each coordinate shows six decimals, for example "0.000000/0.000000 -
     * 2.500000/1.000000 [cm]".
     */
    @Override
    public String toString() {
        return String.format("%f/%f - %f/%f [%s]", x0, y0, x1, y1, unit);
    }
}
