package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import org.eclipse.swt.graphics.Rectangle;

/**
 * A rendered part of a span which lies on one line.
 * This class is at a rendering level.
 */
public class GCRenderSpan {

	/** Span this part belongs to */
	public GCSpan span;
	public GCRenderFont rfont;
	public GCRenderColor rTextColor;
	public GCRenderColor rBackFillColor;
	public GCRenderColor rBackBorderColor;
	/** Rectangle covered on the line */
	public Rectangle rect;
	/** Part of the span text laid out on the line (end exclusive), including skipped blanks */
	public int beginIndex;
	public int endIndex;
	/** Part of the span text which is drawn (end exclusive) */
	public int renderBeginIndex;
	public int renderEndIndex;

	public GCRenderSpan(GCSpan span) {
		this.span = span;
	}

	public String getRenderText() {
		return span.getText().substring(renderBeginIndex, renderEndIndex);
	}

	public int getRenderTextLength() {
		return renderEndIndex - renderBeginIndex;
	}

	@Override
	public String toString() {
		return "GCRenderSpan (" + rect + "): " + getRenderText();
	}
}
