/*
 * Pairs a length value with the unit it is measured in; both fields are public and mutable.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Length with unit
 */
public class UnitLength {

    public Unit unit;

    public double length;

    public UnitLength(Unit unit, double length) {
        this.unit = unit;
        this.length = length;
    }

}
