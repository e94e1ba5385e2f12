package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Horizontal alignment of text lines.
 */
public enum Align {
	LEFT,
	CENTER,
	RIGHT,
	/** Lines are stretched to the full width, the last line of a paragraph is aligned left */
	JUSTIFY,
}
