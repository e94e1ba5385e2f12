package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;

/**
 * S5: TextPrinter lays out and renders paragraphs with GraphicsPrinter.
 */
public class TextPrinterTest {

	static final CssColor RED = new CssColor(255, 0, 0);
	static final String LONG = "The quick brown fox jumps over the lazy dog and runs far away into the woods";

	@Test
	public void testLayoutAndRender() {
		Image image = new Image(display(), 400, 300);
		GC gc = new GC(image);
		GraphicsPrinter gp = new GraphicsPrinter(gc);
		gp.setPageSize(new Rectangle(0, 0, 400, 300));
		TextPrinter tp = new TextPrinter(gp);

		GCText text = new GCText();
		GCParagraph center = new GCParagraph();
		center.setAlign(Align.CENTER);
		new GCSpan(center, "Hello ", new GCFont("Sans", 12, SWT.BOLD | 4), RED);
		new GCSpan(center, "world", new GCFont("Sans", 10, SWT.ITALIC), new CssColor(0, 0, 255));
		text.addParagraph(center);
		GCParagraph justify = new GCParagraph(LONG, new GCFont("Sans", 10, 0));
		justify.setAlign(Align.JUSTIFY);
		text.addParagraph(justify);
		GCParagraph right = new GCParagraph(LONG + " " + LONG, new GCFont("Serif", 10, 0));
		right.setAlign(Align.RIGHT);
		text.addParagraph(right);

		GCTextbox box = new GCTextbox(text);
		box.setRect(new UnitRect(Unit.px, 10, 10, 210, 110));
		GCRenderTextbox rbox = tp.layout(box);
		int x0 = 10;
		int x1 = 210;

		// Centered line: the two spans are in the middle
		GCRenderLine line = rbox.getRenderParagraph(0).getRenderLine(0);
		GCRenderSpan first = line.rspanList.get(0);
		GCRenderSpan last = line.rspanList.get(1);
		assertEquals("Hello world", line.renderText);
		assertTrue(Math.abs((first.rect.x - x0) - (x1 - last.rect.x - last.rect.width)) <= 1);
		assertTrue(first.rfont.fontMetrics.getHeight() > last.rfont.fontMetrics.getHeight());

		// Justified lines fill the width, except the last one
		GCRenderParagraph para = rbox.getRenderParagraph(1);
		assertTrue(para.rlineList.size() >= 2);
		GCRenderLine l0 = para.getRenderLine(0);
		GCRenderSpan s0 = l0.rspanList.get(l0.rspanList.size() - 1);
		assertEquals(x1, s0.rect.x + s0.rect.width);
		assertEquals(x1, l0.charRenderPos[l0.renderText.length()]);
		GCRenderSpan sLast = para.getLastRenderedLine().rspanList.get(0);
		assertTrue(sLast.rect.x + sLast.rect.width < x1);

		// Right aligned lines end at the right border
		GCRenderLine r0 = rbox.getRenderParagraph(2).getRenderLine(0);
		GCRenderSpan rs = r0.rspanList.get(r0.rspanList.size() - 1);
		assertEquals(x1, rs.rect.x + rs.rect.width);

		// The box is too small: the remaining text flows into a second box
		GCText rest = rbox.getRemainingText();
		assertNotNull(rest);
		String restText = rest.getParagraph(0).getSpan(0).getText();
		assertTrue(LONG.endsWith(restText.trim()) || (LONG + " " + LONG).endsWith(restText.trim()));
		GCTextbox box2 = new GCTextbox(rest);
		box2.setRect(new UnitRect(Unit.px, 220, 10, 390, 290));
		GCRenderTextbox rbox2 = tp.layout(box2);
		assertTrue(rbox2.getRenderParagraph(0).rlineList.size() > 0);

		// Rendering draws the red bold span in red, underlined
		gc.setBackground(display().getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, 400, 300);
		rbox.render();
		rbox2.render();
		// drawText justifies all but the last line: "cd" ends within two blanks' width of the right border
		String words = "ab    cd ef";
		int blanks = gc.textExtent("  ", 0).x;
		Rectangle jbox = new Rectangle(10, 150, gc.textExtent(words, 0).x - 1, 50);
		Rectangle jend = new Rectangle(jbox.x + jbox.width - blanks, jbox.y, blanks, gc.getFontMetrics().getHeight());
		UnitRect jrect = gp.dev2usrRect(jbox);
		gc.setForeground(display().getSystemColor(SWT.COLOR_RED));
		gp.drawText(words, Align.JUSTIFY, jrect.x0, jrect.y0, jrect.x1, jrect.y1);
		// A word alone on a line that is not the last is drawn too
		Rectangle wbox = new Rectangle(10, 210, gc.textExtent("abcdefghij", 0).x, 50);
		Rectangle wline = new Rectangle(wbox.x, wbox.y, wbox.width, gc.getFontMetrics().getHeight());
		UnitRect wrect = gp.dev2usrRect(wbox);
		gp.drawText("abcdefghij k", Align.JUSTIFY, wrect.x0, wrect.y0, wrect.x1, wrect.y1);
		gp.drawText("", Align.LEFT, wrect.x0, wrect.y0, wrect.x1, wrect.y1);
		tp.dispose();
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		assertTrue(countRed(data, first.rect) > 5);
		int underlineY = line.bbox.y + line.leading + line.ascent + 1;
		assertTrue(countRed(data, new Rectangle(first.rect.x, underlineY, first.rect.width, 1)) >= first.rect.width - 1);
		assertEquals(0, countRed(data, rbox2.getRectDC()));
		assertTrue(countRed(data, jend) > 0);
		assertTrue(countRed(data, wline) > 0);
	}

	@Test
	public void testJustifyWithoutBlanks() {
		Image image = new Image(display(), 400, 300);
		GC gc = new GC(image);
		GraphicsPrinter gp = new GraphicsPrinter(gc);
		gp.setPageSize(new Rectangle(0, 0, 400, 300));
		TextPrinter tp = new TextPrinter(gp);

		// "a" alone on the first line, then pieces of a word too long for a line: all but the last fill the width
		GCParagraph justify = new GCParagraph("a " + "x".repeat(100), new GCFont("Sans", 10, 0));
		justify.setAlign(Align.JUSTIFY);
		GCText text = new GCText();
		text.addParagraph(justify);
		GCTextbox box = new GCTextbox(text);
		box.setRect(new UnitRect(Unit.px, 10, 10, 210, 290));
		GCRenderParagraph para = tp.layout(box).getRenderParagraph(0);
		tp.dispose();
		gc.dispose();
		image.dispose();
		assertEquals("a", para.getRenderLine(0).renderText);
		assertTrue(para.rlineList.size() >= 3);
		for (int i = 0; i < para.rlineList.size() - 1; i++) {
			GCRenderLine line = para.getRenderLine(i);
			assertEquals(210, line.charRenderPos[line.renderText.length()]);
			assertEquals(210, line.rspanList.get(0).rect.x + line.rspanList.get(0).rect.width);
		}
	}

	@Test
	public void testLayoutAgainAndRemainingText() {
		Image image = new Image(display(), 400, 300);
		GC gc = new GC(image);
		GraphicsPrinter gp = new GraphicsPrinter(gc);
		gp.setPageSize(new Rectangle(0, 0, 400, 300));
		TextPrinter tp = new TextPrinter(gp);

		GCText text = new GCText();
		GCParagraph hello = new GCParagraph("Hello", new GCFont("Sans", 10, 0));
		hello.setListing(new Listing());
		text.addParagraph(hello);
		text.addParagraph(new GCParagraph("World", new GCFont("Sans", 10, 0)));
		GCTextbox box = new GCTextbox(text);
		box.setRect(new UnitRect(Unit.px, 10, 10, 210, 290));
		GCRenderTextbox rbox = tp.layout(box);
		GCRenderParagraph rp = rbox.getRenderParagraph(0);
		int listingOffset = rp.x0Listing - rp.bbox.x;

		// Moving the box moves the listing with the text
		rbox.setDC(40, 10);
		assertEquals(listingOffset, rp.x0Listing - rp.bbox.x);

		// Laying out again replaces the paragraphs
		rbox.layout();
		assertEquals(2, rbox.rparaList.size());

		// A box just high enough for the first paragraph leaves the second one
		box.setRect(new UnitRect(Unit.px, 10, 10, 210, 10 + rp.bbox.height));
		GCText rest = tp.layout(box).getRemainingText();
		tp.dispose();
		gc.dispose();
		image.dispose();
		assertNotNull(rest);
		assertEquals("World", rest.getParagraph(0).getSpan(0).getText());
	}

	@Test
	public void testTabs() {
		// The next tab stop after position 10 plus at least 1 is 12
		Tabs tabs = new Tabs();
		tabs.setTabStep(new UnitLength(Unit.px, 12));
		tabs.setMinSpace(new UnitLength(Unit.px, 1));
		assertEquals(12, tabs.getNextPos(new UnitLength(Unit.px, 10)).length);
	}

	@Test
	public void testFactoryParagraphs() {
		// A paragraph may begin again after the last one ended
		GCTextboxFactory factory = new GCTextboxFactory();
		factory.beginParagraph();
		factory.endParagraph();
		assertDoesNotThrow(factory::beginParagraph);
	}

	static int countRed(ImageData data, Rectangle r) {
		int n = 0;
		for (int y = r.y; y < r.y + r.height; y++) {
			for (int x = r.x; x < r.x + r.width; x++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				if (rgb.red > 200 && rgb.green < 100 && rgb.blue < 100) {
					n++;
				}
			}
		}
		return n;
	}
}
