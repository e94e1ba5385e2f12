package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Alignment of text at a tab stop.
 */
public enum AlignTab {
	/** Text starts at the tab stop */
	LEFT,
}
