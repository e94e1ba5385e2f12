/*
 * Lists the three vertical placements: top, middle and bottom.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Vertical alignment.
 */
public enum VerticalAlign {

	TOP, MIDDLE, BOTTOM,
}
