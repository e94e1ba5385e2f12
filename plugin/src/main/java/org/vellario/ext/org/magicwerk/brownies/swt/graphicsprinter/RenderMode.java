package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

/**
 * Overflow policy for a GCTextbox, which defaults to FLOW.
 */
public enum RenderMode {
	// Text overflows textbox by flowing to next textbox, if any
	FLOW,

	// Text expands textbox height to fit content
	EXPAND,

	// Text overflowing is clipped
	CLIP,

	// Text overflowing is truncated
	TRUNCATE,

	// Reduce size of text to make it fit
	SHRINK_TO_FIT,

	// Allow changing textbox size to fit text
	SIZE_TO_FIT, ;
}
