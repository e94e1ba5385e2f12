package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Enumeration of measurement units.
 */
public enum Unit {

	/**
	 * Factor is units per inch. Example: 2.54 cm is 2.54 / 2.54 * 72 = 72 pt.
	 */
	cm(2.54), // centimeter
	mm(25.4), // millimeter
	in(1.0), // inch
	pt(72.0), // point, 1/72 of an inch

	// Dependent units (cannot be converted)
	px(0), // pixel
	ch(0), // average character width
	percent(0), // means in %;
	;

	// Units per inch, 0 for dependent units
	private double factor;

	private Unit(double factor) {
		this.factor = factor;
	}

	public boolean isAbsolute() {
		return factor != 0;
	}

	// Convert value from this unit to dstUnit
	public double convert(double srcVal, Unit dstUnit) {
		// Same unit returns the value unchanged, even for dependent units.
		if (this == dstUnit) {
			return srcVal;
		}
		// Fails if either unit has factor 0.
		CheckTools.check((factor != 0) && (dstUnit.factor != 0), "dependent units cannot be converted");

		return (srcVal / factor) * dstUnit.factor;
	}

}
