/*
 * Mutable point whose x and y coordinates are measured in the given unit.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Point with unit
 */
public class UnitPoint {

	public Unit unit;
	public double x;
	public double y;

	public UnitPoint(Unit unit, double x, double y) {
		this.unit = unit;
		this.x = x;
		this.y = y;
	}
}
