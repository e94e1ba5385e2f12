/*
 * Width and height measured in a single shared unit.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Size in X and Y with unit.
 */
public class UnitSize {

    public Unit unit;

    public double sizeX;

    public double sizeY;

    public UnitSize(Unit unit, double sizeX, double sizeY) {
        this.unit = unit;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
    }

    /**
     * Example: a 2.5 by 1.0 size in cm prints as "UnitSize: 2.5/1.0 cm".
     */
    @Override
    public String toString() {
        return "UnitSize: " + sizeX + "/" + sizeY + " " + unit;
    }
}
