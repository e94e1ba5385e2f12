package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Caret;
import org.vellario.ext.org.apache.commons.lang3.StringUtils;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class GCRenderTextbox {
	private static Logger LOG = LoggerFactory.getLogger(GCRenderTextbox.class);

	// Canvas of the GraphicsPrinter, used for the caret
	Canvas canvas;
	TextPrinter tp;
	GraphicsPrinter gp;
	GCTextbox textbox;// the TextBox which is rendered
	ArrayList<GCRenderParagraph> rparaList = new ArrayList<GCRenderParagraph>(); // list of rendered paragraphs
	Rectangle bbox; // the rendered bounding box of the whole TextBox
	Selection selection; // used for render selection

	// colors
	Color white, black, red, blue, green;
	boolean renderSelected; // reset each redraw
	Rectangle paintRect; // rectangle to paint, can used to optimize painting

	public Rectangle getBBox() {
		return bbox;
	}

	public GCTextbox getTextbox() {
		return this.textbox;
	}

	public Selection getSelection() {
		return selection;
	}

	public void setSelection(Selection selection) {
		this.selection = selection;
	}

	public RenderPos getCaretPos(Point pt) {
		return getCaretPos(pt, true);
	}

	public RenderPos getCaretPos(Point pt, boolean click) {
		RenderPos cp = new RenderPos();
		// Paragraph and Line
		cp.paragraph = getRenderParagraph(pt);
		// Where nothing was laid out there is no position
		if (cp.paragraph == -1 || getRenderParagraph(cp.paragraph).rlineList.isEmpty()) {
			return null;
		}

		GCRenderParagraph rp = getRenderParagraph(cp.paragraph);
		// if user clicked outside paragraph
		if (click) {
			// With click set, a point outside the paragraph gives null; otherwise the point snaps
			// to the nearest paragraph.
			if (!rp.bbox.contains(pt)) {
				return null;
			}
		}

		cp.line = rp.getRenderLine(pt);
		// Position in line
		GCRenderLine rl = rp.getRenderLine(cp.line);
		cp.position = rl.getRenderPos(pt);
		return cp;
	}

	/**
	 * Convert span and position in span to a TextPos.
	 *
	 * @param span
	 * @param position
	 * @return text position or null if the span is not part of the text
	 */
	public TextPos getTextPos(GCSpan span, int position) {
		GCText text = this.textbox.getText();
		for (int p = 0; p < text.getNumParagraphs(); p++) {
			GCParagraph gpara = text.getParagraph(p);
			for (int s = 0; s < gpara.getNumSpans(); s++) {
				GCSpan gspan = gpara.getSpan(s);
				// Spans are matched by identity, so an equal copy of a span is not found.
				if (gspan == span) {
					return new TextPos(p, s, position);
				}
			}
		}
		return null;
	}

	public GCText getRemainingText() {

		// if no text at all is rendered, return whole text
		if (this.rparaList.size() == 0) {
			return this.textbox.getText();
		}

		// get start of text which has not been rendered

		// text which has not been rendered starts at last rendered paragraph
		//TODO: handle empty paragraph at end
		int numRparas = this.rparaList.size();
		// Text that has not been rendered starts in the last rendered paragraph. All paragraphs
		// before it were laid out completely.
		GCRenderParagraph rp = this.rparaList.get(numRparas - 1);


		GCText text = new GCText(this.textbox.getText());
		// Removing index 0 numRparas-1 times drops the completely rendered paragraphs from the
		// copy.
		for (int i = 0; i < numRparas - 1; i++) {
			text.removeParagraph(0);
		}
		GCParagraph para = rp.para;

		int numRlines = rp.rlineList.size();
		if (numRlines != 0) {
			GCParagraph newPara = text.getParagraph(0);
	
			// The copy's spans are rebuilt: the rest of the last rendered span, then copies of all
			// spans after it in the original paragraph.
			newPara.removeSpans();
	
			GCRenderLine rl = rp.rlineList.get(numRlines - 1);
			int numRspans = rl.rspanList.size();
			GCRenderSpan rs = rl.rspanList.get(numRspans - 1);
			GCSpan span = rs.span;
			String str = span.getText().substring(rs.endIndex);
			GCSpan newSpan = new GCSpan(span);
			newSpan.setText(str);
			
			LOG.debug("Start rendering: " + str);
			int i = 0;
			for (i = 0; i < para.getNumSpans(); i++) {
				GCSpan s = para.getSpan(i);
				if (s == span) {
					newPara.addSpan(newSpan);
					// Moves past the split span so that the next loop copies only the spans that
					// follow it.
					i++;
					break;
				}
			}
			for (; i < para.getNumSpans(); i++) {
				span = para.getSpan(i);
				newPara.addSpan(new GCSpan(span));
			}
			
			// Nothing is left: the only span was rendered to its end.
			if (str.length() == 0 && para.getNumSpans() == 1) {
				return null;
			}
		}
		LOG.debug("getRemainingText: {}", text);
		return text;
	}

	public boolean contains(Point p) {
		return this.bbox.contains(p);
	}

	public int getRenderParagraph(Point pt) {
		int size = this.rparaList.size();
		if (size == 0) {
			return -1;
		}
		int i;
		for (i = 1; i < size; i++) {
			GCRenderParagraph rp2 = this.rparaList.get(i);
			// Returns the last paragraph whose top is at or above pt.y. Points above the first
			// paragraph map to 0, and points below the last map to the last.
			if (pt.y < rp2.bbox.y) {
				return i - 1;
			}
		}
		return i - 1;
	}

	// get last rendered paragraph
	public GCRenderParagraph getLastRenderedParagraph() {
		if (this.rparaList.size() == 0) {
			return null;
		}

		return this.rparaList.get(this.rparaList.size() - 1);
	}

	public GCRenderParagraph getRenderParagraph(int index) {
		return this.rparaList.get(index);
	}

	//--- Constructor ---------------------------------------------------------

	public GCRenderTextbox(TextPrinter tp, GCTextbox textbox) {
		this.tp = tp;
		this.gp = tp.gp;
		this.canvas = gp.getCanvas();
		this.textbox = textbox;
	}

	/**
	 * Attach to a different GC.
	 * This create new GC colors and render fonts for current text.
	 */
	public void attach(GC gc) {
		// Render colors and fonts are bound to a GC. They are looked up again from their source
		// color and font for the new GC.
		this.gp.setGc(gc);

		for (GCRenderParagraph para : this.rparaList) {

			for (GCRenderLine line : para.rlineList) {

				for (GCRenderSpan span : line.rspanList) {

					if (span.rBackBorderColor != null) {
						span.rBackBorderColor = tp.getRenderColor(span.rBackBorderColor.gcColor);
					}

					if (span.rBackFillColor != null) {
						span.rBackFillColor = tp.getRenderColor(span.rBackFillColor.gcColor);
					}

					if (span.rTextColor != null) {
						span.rTextColor = tp.getRenderColor(span.rTextColor.gcColor);
					}

					if (span.rfont != null) {
						span.rfont = tp.getRenderFont(span.rfont.gcFont);
					}
				}
			}
		}
	}

	public Rectangle getRectDC() {
		return this.bbox;
	}

	public UnitRect getRectUC() {
		return this.gp.dev2usrRect(this.bbox);
	}

	public void setUC(UnitPoint up) {
		Point pt = gp.usr2devPt(up.unit, up.x, up.y);
		// Turns an absolute position into a delta from the current bbox origin.
		moveDC(pt.x - bbox.x, pt.y - bbox.y);
	}

	public void moveUC(UnitSize size) {
		Point pt = gp.usr2devSize(size.unit, size.sizeX, size.sizeY);
		moveDC(pt.x, pt.y);
	}

	public void setDC(int x, int y) {
		moveDC(x - bbox.x, y - bbox.y);
	}

	/**
	 * Every nested rectangle is shifted together, so hit-testing and rendering stay consistent
	 * with bbox.
	 */
	public void moveDC(int dx, int dy) {
		bbox.x += dx;
		bbox.y += dy;

		for (GCRenderParagraph rpara : this.rparaList) {
			rpara.bbox.x += dx;
			rpara.bbox.y += dy;
			rpara.x0Listing += dx;

			for (GCRenderLine rline : rpara.rlineList) {
				rline.bbox.x += dx;
				rline.bbox.y += dy;

				for (GCRenderSpan rspan : rline.rspanList) {
					rspan.rect.x += dx;
					rspan.rect.y += dy;
				}
			}
		}
	}

	/**
	 * Do layout which is independent of final size of TextBox.
	 * This calculates the space which is needed by the paragraphs
	 * and spans withing the paragraphs.
	 * If the TextBox has alignment {@link VerticalAlign#MIDDLE} or {@link VerticalAlign#BOTTOM},
	 * then moves the TextBox to the calculated aligned position.
	 */
	public void layout() {
		RenderMode rmode = this.textbox.getRenderMode();
		// Only modes that keep the box size are supported here.
		if (rmode == RenderMode.SHRINK_TO_FIT || rmode == RenderMode.SIZE_TO_FIT) {
			throw new UnsupportedOperationException();
		} else {
			doLayout();
		}
	}

	void doLayout() {
		this.bbox = this.gp.usr2devRect(this.textbox.getRect());
		this.rparaList.clear();

		int y0 = this.bbox.y;
		int y1 = this.bbox.y + this.bbox.height;
		boolean stopLayout = false;
		GCText text = this.textbox.getText();
		// TODO: return LayoutResult to allow possibility to continue layout with larger textbox if needed
		for (GCParagraph para : text.getParagraphs()) {
			// create bounding box/rectangle of this Paragraph (will be resized later)
			Rectangle paraRect = new Rectangle(this.bbox.x, y0, this.bbox.width, y1 - y0);
			// move down by height of spacing
			y0 += gp.usr2devSize(para.getSpacingBefore().unit, 0.0, para.getSpacingBefore().length).y;

			// get left and right border for lines
			int x0 = this.bbox.x + gp.usr2devSize(para.getIndentLeft().unit, para.getIndentLeft().length, 0.0).x;
			int x1 = this.bbox.x + this.bbox.width
				- gp.usr2devSize(para.getIndentRight().unit, para.getIndentRight().length, 0.0).x;

			// create Paragraph
			GCRenderParagraph rpara = new GCRenderParagraph(para);
			rpara.bbox = paraRect;
			this.rparaList.add(rpara);

			// determine indent for first line
			int x0first;
			int indentFirstLine = gp.usr2devSize(para.getIndentFirstLine().unit, para.getIndentFirstLine().length, 0.0).x;
			// A negative first-line indent makes a hanging indent. With indentLeft 20 and
			// indentFirstLine -10, the first line starts at bbox.x+20 and later lines at
			// bbox.x+30. With +10, the first line starts at bbox.x+30 and later lines at
			// bbox.x+20.
			if (indentFirstLine >= 0) {
				x0first = x0 + indentFirstLine;
			} else {
				x0first = x0;
				x0 -= indentFirstLine;
			}

			// takes listing into account
			Listing listing = para.getListing();
			if (listing != null) {
				int indentListing = gp.usr2devSize(listing.getIndent().unit, listing.getIndent().length, 0.0).x;
				// The listing string is drawn at the indent before the listing offset. The text of
				// all lines is shifted right by indentListing.
				rpara.x0Listing = x0;
				x0 += indentListing;
				x0first += indentListing;
			}

			GCRenderLine rline = new GCRenderLine();
			// not sure what is appropriate x0,x1,y1 => make larger than expected
			Rectangle lineRect = new Rectangle(x0first, y0, x1 - x0first, y1 - y0);
			rline.bbox = lineRect;

			//---------------------------------------------------------------------------------
			GCSpan span;
			GCRenderSpan lastRSpan, rspan;
			lastRSpan = null;
			int numSpans = para.getNumSpans();
			for (int i = 0; i < numSpans; i++) {
				span = para.getSpan(i);
				// NOTE: For each span, we may have to create several rendered lines!
				while (true) {
					// layout the span within lineRect
					// may return null if nothing of the span fits on the current line
					rspan = layoutLine(span, rline, lastRSpan);
					// lastRSpan tells layoutLine where to continue. When it is null, the next call
					// starts at rline.bbox.x with index 0.
					lastRSpan = rspan;

					// if whole span has been laid out, then continue with next span
					if (lastRSpan != null && lastRSpan.endIndex >= span.getText().length()) {
						// if we are on last span, finish line
						if (i == numSpans - 1) {
							// Caution: we check first if Line exceeds TextBox
							// => in such a case the last Line is not rendered!
							int rlineRectHeight = rline.leading + rline.ascent + rline.descent;
							if (rline.bbox.y + rlineRectHeight > this.bbox.y + this.bbox.height) {
								// TODO: still number of lines needs to be set
								// TODO: add warning that line does not fit anymore
								// in mode flow or truncate => stop
								RenderMode rmode = this.textbox.getRenderMode();
								// In the other render modes, lines past the bottom are still laid
								// out. CLIP hides them at render time through the clipping
								// rectangle.
								if (rmode == RenderMode.FLOW || rmode == RenderMode.TRUNCATE) {
									stopLayout = true;
									// Leaves only the while loop. stopLayout then ends the span
									// and paragraph loops, and the current paragraph keeps its
									// provisional height y1 - y0.
									break;
								}
							}

							// last line of a justified paragraph is treated like LEFT
							Align align = para.getAlign();
							if (align == Align.JUSTIFY) {
								align = Align.LEFT;
							}
							// aligns current line to textbox
							rline.finishLine(rpara, this.gp, align);

							y0 = rline.bbox.y + rline.bbox.height;
						}
						break;
					} else {
						//--- span has not been laid out completely within line
						if (this.textbox.getVerticalAlign() == VerticalAlign.TOP) {
							// Check first if Line exceeds TextBox
							int rlineRectHeight = rline.leading + rline.ascent + rline.descent;
							if (rline.bbox.y + rlineRectHeight > this.bbox.y + this.bbox.height) {
								// TODO: still number of lines needs to be set
								// TODO: add warning that line does not fit anymore
								// in mode flow or truncate => stop
								RenderMode rmode = this.textbox.getRenderMode();
								if (rmode == RenderMode.FLOW || rmode == RenderMode.TRUNCATE) {
									stopLayout = true;
									break;
								}
							}
						}
						// finish current line, starting same span again on next line
						rline.finishLine(rpara, this.gp, para.getAlign());
						//reset rect to start next line
						y0 = rline.bbox.y + rline.bbox.height;
						rline = new GCRenderLine();

						// Continuation lines start at x0, not x0first, so only the first line gets
						// the first-line indent.
						lineRect = new Rectangle(x0, y0, x1 - x0, y1 - y0);
						rline.bbox = lineRect;
					}
				} // while (true)
				
				// if stop layout (e.g. because TextBox out of space)
				if (stopLayout) break;				
			}

			if (stopLayout) break;
			
			// move down by height of spacing
			y0 += gp.usr2devSize(para.getSpacingAfter().unit, 0.0, para.getSpacingAfter().length).y;

			// resize paragraph
			rpara.bbox.height = y0 - rpara.bbox.y;
		}
		
		// remove empty last paragraph, unless layout stopped there: the remaining text starts with it
		if (!stopLayout && (this.rparaList.size() > 0)
			&& (this.rparaList.get(this.rparaList.size() - 1).bbox.height <= 0)) {
			this.rparaList.remove(this.rparaList.size() - 1);
		}
		
		// The layout box height becomes the used height, not the height of the textbox rect.
		this.bbox.height = y0 - this.bbox.y;
		VerticalAlign vertAlign = this.textbox.getVerticalAlign();
		if (vertAlign != VerticalAlign.TOP) {
			// Get position of TextBox
			int dy = 0;
			Rectangle tboxRect = this.gp.usr2devRect(this.textbox.getRect());
			if (vertAlign == VerticalAlign.MIDDLE) {
				// For example, a box 100 high with content 40 high gives dy 30 for MIDDLE and 60
				// for BOTTOM. Integer division rounds toward zero, and dy is negative when the
				// content overflows.
				dy = (tboxRect.height - this.bbox.height) / 2;
			} else if (vertAlign == VerticalAlign.BOTTOM) {
				dy = tboxRect.height - this.bbox.height;
			}
			this.moveDC(0, dy);
		}
	}

	// use this method to get a rectangle to use with drawRectangle
	Rectangle getDrawRectangle(Rectangle r) {
		// drawRectangle covers width+1 by height+1 pixels, so shrinking by one keeps the outline
		// inside r.
		return new Rectangle(r.x, r.y, r.width - 1, r.height - 1);
	}

	void initRender() {
		// create standard colors
		white = gp.getSystemColor(SWT.COLOR_WHITE);
		black = gp.getSystemColor(SWT.COLOR_BLACK);
		red = gp.getSystemColor(SWT.COLOR_RED);
		green = gp.getSystemColor(SWT.COLOR_DARK_GREEN);
		blue = gp.getSystemColor(SWT.COLOR_BLUE);
	}

	//--- Render methods

	/**
	 * Render complete GCRenderTextbox.
	 *
	 * @param paintRect rectangle which needs to be painted. Paragraphs which need not be painted are skipped.
	 * if paintRect is null, then complete is painted
	 */
	public void render(Rectangle paintRect) {
		this.paintRect = paintRect;
		doRender();
		// Resets paintRect so that later render or renderParagraph calls paint everything.
		this.paintRect = null;
	}


	/**
	 * Render complete GCRenderTextbox.
	 */
	public void render() {
		paintRect = null;
		doRender();
	}
	
	private void doRender() {
		initRender();
		renderSelected = false;

		// draw background fill
		if (this.textbox.getBackFillColor() != null) {
			GCRenderColor backFillColor = this.tp.getRenderColor(this.textbox.getBackFillColor());
			gp.setBackground(backFillColor.color);
			gp.fillRectangle(this.bbox);
		}

		// draw background border
		if (this.textbox.getBackBorderColor() != null) {
			UnitLength width = this.textbox.getBackBorderWidth();
			if (width != null) {
				GCRenderColor backBorderColor = this.tp.getRenderColor(this.textbox.getBackBorderColor());
				gp.setForeground(backBorderColor.color);
				gp.setLineWidth(width);
				gp.drawRectangle(getDrawRectangle(this.bbox));
			}
		}

		// draw rect of textbox
		if (TextPrinter.debug) {
			Rectangle rect = gp.usr2devRect(this.textbox.getRect());
			gp.setForeground(green);
			gp.drawRectangle(rect);
		}

		// if clipping desired, save current clipping rectangle, then set new
		Rectangle clippingRect = null;
		RenderMode rmode = this.textbox.getRenderMode();
		if (rmode == RenderMode.CLIP) {
			// Saves the caller's clipping so that it can be restored after the paragraphs are
			// drawn.
			clippingRect = this.gp.getClipping();
			Rectangle textboxClippingRect = this.gp.usr2devRect(this.textbox.getRect());
			this.gp.setClipping(textboxClippingRect);
		}

		// outline currently rendered textbox
		if (TextPrinter.debug) {
			gp.setForeground(red);
			gp.drawRectangle(bbox);
		}

		RenderPos currPos = new RenderPos();
		for (GCRenderParagraph rpara : this.rparaList) {
			doRenderParagraph(rpara, currPos);
		}

		// restore old clipping
		if (clippingRect != null) {
			this.gp.setClipping(clippingRect);
		}
	}

	/**
	 * Render a single ParagraPh.
	 * This method does not handle clipping.
	 * @param index
	 */
	public void renderParagraph(int index) {
		GCRenderParagraph rpara = rparaList.get(index);
		renderParagraph(rpara);
	}

	/**
	 * Render a single ParagraPh.
	 * This method does not handle clipping.
	 * @param rpara
	 */
	public void renderParagraph(GCRenderParagraph rpara) {
		RenderPos currPos = new RenderPos();

		// determine paragraph index and initialise textpos
		GCParagraph para = rpara.para;
		// Finds the paragraph index with indexOf, so the paragraph must still be in the text.
		int p = this.textbox.getText().getParagraphs().indexOf(para);
		LOG.debug("renderParagraph {}", p);
		assert (p != -1);

		currPos.paragraph = p;

		initRender();

		renderSelected = false;
		// determine wether selection starts before and ends in or after current paragraph
		if (selection != null) {
			// When rendering a single paragraph, a selection that began in an earlier paragraph
			// and has not ended before this one must be drawn from the paragraph start.
			if ((selection.startSelection.paragraph < p) && (selection.endSelection.paragraph >= p)) {
				renderSelected = true;
			}
		}

		// NOTE: currPos is updated to point to start of next paragraph
		doRenderParagraph(rpara, currPos);
	}

	//TODO: may have to lock Textbox as text is updated!
	// may be called with a rpara which is not visible at all (because it is scrolled out of viewing area)
	void doRenderParagraph(GCRenderParagraph rpara, RenderPos currPos) {

		// if we have a paintRect, then check if we need to do any painting
		if (paintRect != null) {
			// A paragraph is skipped only when it lies wholly above or below paintRect.
			if (((rpara.bbox.y + rpara.bbox.height) < paintRect.y) || (rpara.bbox.y > (paintRect.y + paintRect.height))) {
				return;
			}
		}

		GCParagraph para = rpara.para;

		// fill background
		if (para.getBackFillColor() != null) {
			GCRenderColor backFillColor = this.tp.getRenderColor(para.getBackFillColor());
			gp.setBackground(backFillColor.color);
			gp.fillRectangle(rpara.bbox);
		}

		// draw border
		if (para.getBackBorderColor() != null) {
			UnitLength width = para.getBackBorderWidth();
			if (width != null) {
				GCRenderColor backBorderColor = this.tp.getRenderColor(para.getBackBorderColor());
				gp.setForeground(backBorderColor.color);
				gp.setLineWidth(width);
				gp.drawRectangle(getDrawRectangle(rpara.bbox));
			}
		}

		// draw rect of paragraph
		if (TextPrinter.debug) {
			gp.setForeground(this.blue);
			gp.drawRectangle(rpara.bbox);
		}

		currPos.line = 0;
		for (GCRenderLine rline : rpara.rlineList) {
			renderLine(rline, rpara, currPos);
		}
		currPos.paragraph++;
	}

	/**
	 * Render a single TextLine.
	 *
	 * All spans in the line are rendered, together with listing, selection and caret.
	 */
	void renderLine(GCRenderLine rline, GCRenderParagraph rpara, RenderPos currPos) {

		// draw rect of line
		if (TextPrinter.debug) {
			this.gp.setForeground(this.green);
			gp.drawRectangle(rline.bbox);
		}

		currPos.position = 0;
		for (GCRenderSpan rspan : rline.rspanList) {
			// draw rect of span
			if (TextPrinter.debug) {
				gp.setForeground(this.blue);
				gp.drawRectangle(rspan.rect);
			}

			// draw interior of span
			if (rspan.rBackFillColor != null) {
				gp.setBackground(rspan.rBackFillColor.color);
				gp.fillRectangle(rspan.rect);
			}

			// draw border of span
			if (rspan.rBackBorderColor != null) {
				UnitLength width = rspan.span.getBackBorderWidth();
				if (width != null) {
					gp.setForeground(rspan.rBackBorderColor.color);
					gp.setLineWidth(width);
					gp.drawRectangle(getDrawRectangle(rspan.rect));
				}
			}

			// Coordinate is baseline of current line
			Font font = rspan.rfont.font;
			FontMetrics fontMetrics = rspan.rfont.fontMetrics;
			// Aligns baselines of mixed fonts. For example, line leading 2 and ascent 14 with span
			// leading 1 and ascent 10 puts this span's top 5 pixels below the line top.
			int y = rline.bbox.y + (rline.leading + rline.ascent -
				(fontMetrics.getLeading() + fontMetrics.getAscent()));
			gp.setFont(font);

			// draw text
			gp.setForeground(rspan.rTextColor.color);

			// draw listing
			if ((currPos.line == 0) && (currPos.position == 0)) {
				Listing listing = rpara.para.getListing();
				if (listing != null) {
					drawString(gp, listing.getListString(), rpara.x0Listing, y);
				}
			}

			// underline
			boolean underline = (rspan.rfont.gcFont.getStyle() & 4) != 0;
			if (underline) {
				int underlineY = y + fontMetrics.getLeading() + fontMetrics.getAscent() + 1;
				gp.drawLine(rspan.rect.x, underlineY, rspan.rect.x + rspan.rect.width, underlineY);
			}
			// strikeout
			boolean strikeout = (rspan.rfont.gcFont.getStyle() & 8) != 0;
			if (strikeout) {
				int strikeoutY = y + fontMetrics.getLeading() + (fontMetrics.getAscent() / 2);
				gp.drawLine(rspan.rect.x, strikeoutY, rspan.rect.x + rspan.rect.width, strikeoutY);
			}

			boolean renderSingleChars = false;

			// draw whole text span
			int x = rline.charRenderPos[currPos.position];
			String str = rline.renderText.substring(currPos.position, currPos.position + rspan.getRenderTextLength());
			drawString(gp, str, x, y);

			// draw selection and caret
			for (int i = 0; i < rspan.getRenderTextLength(); i++) {

				// if start of selection was in previous Line of Paragraph, we need to set renderSelected
				if (selection != null && !renderSelected && (selection.startSelection != null)) {
					if (currPos.equals(selection.startSelection)) {
						renderSelected = true;
					}
				}

				int x1 = rline.charRenderPos[currPos.position];

				if (renderSelected) {
					// The XOR fill inverts the already drawn text. XOR mode is switched off again
					// before the caret and the next span are drawn.
					gp.setXORMode(true);
					gp.setBackground(white);
					// Reads the position after the current character, so charRenderPos must hold
					// one more entry than the rendered characters.
					int x2 = rline.charRenderPos[currPos.position + 1];
					gp.fillRectangle(x1, rspan.rect.y, x2 - x1, rspan.rect.height + 1);
					gp.setXORMode(false);
				}

				// handle caret
				if (selection != null) {
					if (selection.caretPos != null && canvas != null) {
						if (currPos.equals(selection.caretPos)) {
							Caret caret = canvas.getCaret();
							if (caret == null) {
								// The caret is created on first use and reused afterwards.
								caret = new Caret(canvas, SWT.NONE);
								canvas.setCaret(caret);
							}
							caret.setBounds(x1, rspan.rect.y, 2, rspan.rect.height + 1);
						}
					}

					if (renderSelected) {
						// if end of selection was in current line, then we have to stop rendering selection
						if (selection.endSelection != null) {
							if (currPos.equals(selection.endSelection)) {
								renderSelected = false;
							}
						}
					}
				}

				currPos.position++;
			}
		}
		currPos.line++;
	}


	//--- Render helper methods

	GCFont getFont(GCSpan span) {
		GCFont font = span.getFont();
		if (font != null) {
			return font;
		}
		return new GCFont("Arial", 12, 0);
	}

	CssColor getTextColor(GCSpan span) {
		CssColor color = span.getTextColor();
		if (color != null) {
			return color;
		}
		return new CssColor(0, 0, 0);
	}

	CssColor getBackFillColor(GCSpan span) {
		return span.getBackFillColor();
	}

	CssColor getBackBorderColor(GCSpan span) {
		return span.getBackBorderColor();
	}

	// returns the rendered span, or null if nothing fits on a line which already contains spans
	GCRenderSpan layoutLine(GCSpan span, GCRenderLine rline, GCRenderSpan lastRSpan) {
		// set font on GraphicsPrinter so that we can calculate extend and string widths
		GCRenderFont rfont = this.tp.getRenderFont(getFont(span));
		gp.setFont(rfont.font);

		// create render span
		int beginIndex, x, y, width;
		if (lastRSpan == null) {
			// first span in line
			beginIndex = 0;
			x = rline.bbox.x;
			y = rline.bbox.y;
			width = rline.bbox.width;
		} else if (lastRSpan.span == span) {
			// last word of current span was rendered on current line => continue with next char
			beginIndex = lastRSpan.endIndex;

			// Continues right after the previous piece only if that piece is on this line;
			// otherwise starts at the line's left edge.
			if (lastRSpan.rect.y == rline.bbox.y) {
				x = lastRSpan.rect.x + lastRSpan.rect.width;
			} else {
				x = rline.bbox.x;
			}
			y = rline.bbox.y;
			width = rline.bbox.width - (x - rline.bbox.x);
		} else {
			// previous span was finished => continue with new span after it
			beginIndex = 0;
			x = lastRSpan.rect.x + lastRSpan.rect.width;
			y = rline.bbox.y;
			width = rline.bbox.width - (x - rline.bbox.x);
		}

		Point textFitExtent = null; // extend of text which fits at line
		Point textTestExtent = new Point(0, 0); // extend of text which was tested whether it fits at line

		String text = span.getText();
		String wrapChars;
		if (this.textbox.isWrap()) {
			wrapChars = this.textbox.getWrapChars();
		} else {
			wrapChars = null;
		}

		// determine end of string which fits within line
		int endIndex = beginIndex;
		int i = beginIndex;
		// Scans word by word. Non-break characters are skipped; a wrap char is kept at the end of
		// its word. The text from beginIndex up to i is measured each time. For example, "ab cd"
		// with wrapChars " " tests "ab " and then "ab cd". When wrapChars is null,
		// StringUtils.indexOf returns -1, so only a tab, a linefeed or the end of the span ends a
		// word.
		while (true) {
			if ((i < text.length()) && (text.charAt(i) != '\t') && (text.charAt(i) != '\n') && (StringUtils.indexOf(wrapChars, text.charAt(i)) == -1)) {
				i++;
				continue;
			}
			if ((i < text.length()) && (StringUtils.indexOf(wrapChars, text.charAt(i)) != -1)) {
				i++;
			}

			// get extend of text from beginIndex to current position and check if it fits in line
			String textTest = text.substring(beginIndex, i);
			textTestExtent = getStringExtent(gp, textTest);
			// if text does not fit, break, otherwise continue with next word
			if (textTestExtent.x > width) {
				break;
			}
			endIndex = i;
			textFitExtent = textTestExtent;

			// stop at end of line
			if ((i == text.length()) || (text.charAt(i) == '\t') || (text.charAt(i) == '\n')) {
				break;
			}

			// skip spaces
			while ((i < text.length()) && (text.charAt(i) == ' ')) {
				i++;
			}
		}

		// handle special cases
		int renderEndIndex;
		if (endIndex == text.length()) {
			// end of span
			renderEndIndex = endIndex;
		} else if (text.charAt(endIndex) == '\t') {
			// stop after tabulator
			renderEndIndex = endIndex;
			endIndex++;
		} else if (text.charAt(endIndex) == '\n') {
			// stop after linefeed
			renderEndIndex = endIndex;
			endIndex++;
		} else {
			// we have not reach end of span

			// special case, not even single word fits on empty line: include chars until word fits
			// but only if no span is already on rline (otherwise use a new line)
			if (endIndex <= beginIndex) {
				if (rline.rspanList.size() > 0) {
					return null;
				}

				// Character-by-character fallback: the longest prefix of the unbreakable word that
				// fits is kept, and at least one character is always taken.
				for (i = beginIndex + 1; ; i++) {
					String textTest = text.substring(beginIndex, i);
					textTestExtent = getStringExtent(gp, textTest);

					// if text does not fit, break, otherwise continue with next char
					if (textTestExtent.x > width) {
						// not even first character fits, truncate at this char
						if (i == (beginIndex + 1)) {
							// Taking one character even when it alone exceeds the width guarantees
							// that every call consumes at least one character, so the while loop
							// in doLayout always makes progress on a narrow line.
							endIndex = i;
							textFitExtent = textTestExtent;
						}
						break;
					}
					endIndex = i;
					textFitExtent = textTestExtent;
				}

				renderEndIndex = endIndex;
			} else {
				// word does not fit anymore, so skip spaces at beginning if we automatically wrap to next line
				renderEndIndex = endIndex;

				i = endIndex;
				while ((i < text.length()) && ((text.charAt(i) == ' ') || (text.charAt(i) == '\t'))) {
					i++;
				}
				endIndex = i;
			}
		}

		GCRenderSpan rspan = new GCRenderSpan(span);
		// we cannot uses font of rline as different spans may use different fonts
		rspan.rfont = rfont;
		rspan.beginIndex = beginIndex;
		rspan.endIndex = endIndex;
		rspan.renderBeginIndex = beginIndex;
		rspan.renderEndIndex = renderEndIndex;
		// An empty piece still needs a height for the line and for caret placement, so the height
		// of "A" is used with zero width.
		if (textFitExtent != null) {
			rspan.rect = new Rectangle(x, y, textFitExtent.x, textFitExtent.y);
		} else {
			// if span is empty, not even a single character fitted, but we still need a rect, lets calculate one
			rspan.rect = new Rectangle(x, y, 0, getStringExtent(gp, "A").y);
		}

		// get/create RenderColor's
		GCRenderColor color = this.tp.getRenderColor(getTextColor(span));
		rspan.rTextColor = color;
		CssColor gcColor = getBackFillColor(span);
		if (gcColor != null) {
			color = this.tp.getRenderColor(getBackFillColor(span));
			rspan.rBackFillColor = color;
		}
		gcColor = getBackBorderColor(span);
		if (gcColor != null) {
			color = this.tp.getRenderColor(getBackBorderColor(span));
			rspan.rBackBorderColor = color;
		}

		// keep max of space (leading, ascent, descent) of all spans and font
		if (rline.rspanList.size() == 0) {
			rline.leading = rfont.fontMetrics.getLeading();
			rline.ascent = rfont.fontMetrics.getAscent();
			rline.descent = rfont.fontMetrics.getDescent();
		} else {
			rline.leading = Math.max(rline.leading, rfont.fontMetrics.getLeading());
			rline.ascent = Math.max(rline.ascent, rfont.fontMetrics.getAscent());
			rline.descent = Math.max(rline.descent, rfont.fontMetrics.getDescent());
		}
		rline.rspanList.add(rspan);

		return rspan;
	}

	static Point getStringExtent(GraphicsPrinter gp, String str) {
		return gp.stringExtent(str);
	}

	static int getStringWidth(GraphicsPrinter gp, String str) {
		return gp.stringExtent(str).x;
	}

	static void drawString(GraphicsPrinter gp, String str, int x, int y) {
		gp.drawString(str, x, y, true);
	}


	public void dump(PrintStream ps) {
		PrintWriter pw = new PrintWriter(ps, true);
		dump(pw);
	}

	public void dump(PrintWriter pw) {
		pw.println("GCRenderText (" + this.bbox + ")");

		for (GCRenderParagraph rpara : this.rparaList) {
			pw.println("GCRenderPara (" + rpara.bbox + ")");

			for (GCRenderLine rline : rpara.rlineList) {
				pw.println("GCRenderLine (" + rline.bbox + ")");

				for (GCRenderSpan rspan : rline.rspanList) {
					pw.println("GCRenderSpan (" + rspan.rect + ")");
					pw.println(rspan.getRenderText());
				}
			}
		}
	}


}
