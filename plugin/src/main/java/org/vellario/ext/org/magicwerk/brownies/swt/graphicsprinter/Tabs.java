package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Tab information.
 */
public class Tabs {

    private UnitLength tabStep;

    private UnitLength minSpace;

    /**
     * Return next position according to tabstops.
     */
    public UnitLength getNextPos(UnitLength pos) {
        // Both tabStep and minSpace must be set first. They are converted to the unit of pos,
        // which fails for dependent units unless the units match.
        double step = tabStep.unit.convert(tabStep.length, pos.unit);
        double space = minSpace.unit.convert(minSpace.length, pos.unit);

        // Round up to a multiple of step, the first tab stop at least minSpace after pos
        double x = Math.ceil((pos.length + space) / step) * step;
        return new UnitLength(pos.unit, x);
    }

    public UnitLength getMinSpace() {
        return minSpace;
    }

    public void setMinSpace(UnitLength minSpace) {
        this.minSpace = minSpace;
    }

    public UnitLength getTabStep() {
        return tabStep;
    }

    public void setTabStep(UnitLength tabStep) {
        if (tabStep.length <= 0) {
            throw new IllegalArgumentException("tab step must be > 0");
        }
        this.tabStep = tabStep;
    }

}
