/*
 * Tests LineBufferCanvas and LineBufferCanvas2 showing a LogBuffer filled by fill(). Checks cover
 * page size from line height, painting with and without line numbers and the marker bar, wrapping,
 * mouse selection, marker lookup and scrolling, and the static applySelection that splits spans.
 * Mouse input is simulated by mouse() with left-button events at canvas coordinates; painted
 * output is rendered into an off-screen Image and measured by countDark. JUnit makes a new
 * instance per test, so each test starts from an empty log.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.dispatch;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.waitUntil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.html.CssColor;
import org.vellario.ext.org.magicwerk.brownies.swt.FontTools;
import org.vellario.ext.org.magicwerk.brownies.swt.SwtTests;

/**
 * S7: LineBufferCanvas and LineBufferCanvas2 show the lines of a LogBuffer.
 */
public class LineBufferCanvasTest {

	/**
	 * A monospaced font, so a mouse column maps to a character through the width cw.
	 */
	static final FontData MONO = new FontData("Monospace", 10, SWT.NORMAL);
	/**
	 * Becomes line index 4, the only line long enough to wrap in the narrow shell.
	 */
	static final String LONG = "line 5 with a long text which does not fit into the narrow canvas";

	LogBuffer log = new LogBuffer(100);

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	void fill(int numLines) {
		for (int i = 1; i <= numLines; i++) {
			log.addLine(i == 5 ? LONG : "line " + i);
		}
		log.update();
	}

	@Test
	public void testLineBufferCanvas() {
		fill(30);
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		LineBufferCanvas canvas = new LineBufferCanvas(shell);
		canvas.setFontData(MONO);
		shell.setSize(300, 200);
		shell.open();
		canvas.setLineBuffer(log);
		dispatch();
		int height = canvas.getLineRect(0).height;
		assertEquals(30 * height, canvas.getPageSize().y);

		// Every line is painted with its number, also for a buffer without styles
		Image image = new Image(display(), canvas.getPageSize().x, 3 * height);
		GC gc = new GC(image);
		// Paints the first three lines into an image so pixels can be counted; the band at 2 *
		// height is line index 2.
		canvas.paint(gc, new Rectangle(0, 0, canvas.getPageSize().x, 3 * height));
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		int pageWidth = canvas.getPageSize().x;
		assertTrue(countDark(data, new Rectangle(16, 2 * height, pageWidth - 16, height)) > 10);
		// Hiding the line numbers narrows the page; the difference is their width, and the earlier
		// image must hold dark pixels in that band.
		canvas.setShowLineNum(false);
		canvas.layout();
		int lineNumWidth = pageWidth - canvas.getPageSize().x;
		assertTrue(lineNumWidth > 0);
		assertTrue(countDark(data, new Rectangle(16, 2 * height, lineNumWidth, height)) > 0);
		// Hiding the marker bar narrows the page by its width
		canvas.setShowLeftMarkerBar(false);
		canvas.layout();
		// The marker bar also counts in the width: original width minus line-number width minus
		// markerBarWidth.
		assertEquals(pageWidth - lineNumWidth - canvas.markerBarWidth, canvas.getPageSize().x);
		canvas.setShowLeftMarkerBar(true);
		canvas.layout();

		// Wrapped lines get taller, the long one only
		canvas.setWrapAround(true);
		canvas.layout();
		assertEquals(height, canvas.getLineRect(3).height);
		assertTrue(canvas.getLineRect(4).height >= 2 * height);
		canvas.setWrapAround(false);
		canvas.layout();

		// Selection by mouse from line 2 to the 4th character of line 3
		GC mgc = new GC(canvas);
		Font font = new Font(display(), MONO);
		mgc.setFont(font);
		// Character width measured with the same font on the canvas; the font and GC are disposed
		// at once.
		int cw = FontTools.getMonospacedWidth(mgc);
		font.dispose();
		mgc.dispose();
		assertTrue(cw > 0);
		// Line numbers are still off here, so text starts just right of the marker bar.
		int x0 = canvas.markerBarWidth + 1;
		mouse(canvas, SWT.MouseDown, x0, canvas.getLineRect(1).y + 2);
		mouse(canvas, SWT.MouseMove, x0 + 3 * cw, canvas.getLineRect(2).y + 2);
		mouse(canvas, SWT.MouseUp, x0 + 3 * cw, canvas.getLineRect(2).y + 2);
		assertTrue(canvas.hasSelection());
		assertEquals("line 2line", canvas.getSelectionText());
		canvas.dispose();
		assertTrue(canvas.isDisposed());
	}

	@Test
	public void testLineBufferCanvas2() {
		// Enough lines that line 20 is far from the last page, whatever the font's line height
		fill(100);
		IStyledLineBuffer.LineMarker error = new IStyledLineBuffer.LineMarker().setColor(new CssColor(255, 0, 0));
		IStyledLineBuffer.LineFormat marked = new IStyledLineBuffer.LineFormat();
		marked.setMarker(error);
		IStyledLineBuffer.LineFormat plain = new IStyledLineBuffer.LineFormat();
		// A log buffer whose lines 10 to 12 and 20 carry the same marker
		IStyledLineBuffer styled = new IStyledLineBuffer() {
			@Override
			public int getNumLines() {
				return log.getNumLines();
			}

			@Override
			public String getLine(int index) {
				return log.getLine(index);
			}

			@Override
			public LineFormat getLineFormat(int index) {
				return (index >= 10 && index <= 12 || index == 20) ? marked : plain;
			}
		};

		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		LineBufferCanvas2 canvas = new LineBufferCanvas2(shell);
		canvas.setFontData(MONO);
		canvas.setLineBuffer(styled);
		shell.setSize(300, 200);
		shell.open();
		canvas.redraw();
		waitUntil(() -> canvas.getNumMarkers() == 2);
		assertEquals(10, canvas.getMarker(0).getLine());
		assertEquals(20, canvas.getMarker(1).getLine());
		assertEquals(1, canvas.getMarkerIndexByLine(15, 1));
		assertEquals(0, canvas.getMarkerIndexByLine(15, -1));
		assertEquals(-1, canvas.getMarkerIndexByLine(25, 1));

		// fill(100) leaves enough lines after 20 for it to become the top line.
		canvas.scrollToLine(20);
		assertEquals(20, canvas.getTopLine());
		assertFalse(canvas.hasSelection());
	}

	@Test
	public void testSelectionFromEmptyLine() {
		log.addLine("a");
		log.addLine("");
		log.addLine("c");
		log.update();
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		LineBufferCanvas canvas = new LineBufferCanvas(shell);
		canvas.setFontData(MONO);
		canvas.setShowLineNum(false);
		shell.setSize(300, 200);
		shell.open();
		canvas.setLineBuffer(log);
		dispatch();
		// From the empty line to the first character of the next one
		int x0 = canvas.markerBarWidth + 1;
		mouse(canvas, SWT.MouseDown, x0, canvas.getLineRect(1).y + 2);
		mouse(canvas, SWT.MouseMove, x0, canvas.getLineRect(2).y + 2);
		mouse(canvas, SWT.MouseUp, x0, canvas.getLineRect(2).y + 2);
		// Dragging from column 0 of the empty line to column 0 of "c" selects just "c".
		assertEquals("c", canvas.getSelectionText());
	}

	@Test
	public void testApplySelection() {
		// A selection inside a span of a styled line splits it; the buffer's own format stays unchanged
		IStyledLineBuffer.SpanFormat red = new IStyledLineBuffer.SpanFormat();
		red.setTextColor(CssColor.RED);
		red.setStart(0);
		red.setEnd(10);
		IStyledLineBuffer.LineFormat lf = new IStyledLineBuffer.LineFormat();
		lf.setSpanFormats(new ArrayList<>(List.of(red)));
		// Selection (3, 5) inside the red span [0, 10) gives spans [0, 3), [3, 5) and [5, 10), the
		// last still red, while lf and red themselves keep their single span 0 to 10.
		List<IStyledLineBuffer.SpanFormat> spans = LineBufferCanvas.applySelection(lf, new Point(3, 5)).getSpanFormats();
		assertEquals(3, spans.size());
		assertEquals(List.of(0, 3, 5), List.of(spans.get(0).getStart(), spans.get(1).getStart(), spans.get(2).getStart()));
		assertEquals(List.of(3, 5, 10), List.of(spans.get(0).getEnd(), spans.get(1).getEnd(), spans.get(2).getEnd()));
		assertEquals(CssColor.RED, spans.get(2).getTextColor());
		assertEquals(1, lf.getSpanFormats().size());
		assertEquals(0, red.getStart());
		assertEquals(10, red.getEnd());
	}

	/**
	 * Sends a left-button event of the given type at canvas coordinates.
	 */
	static void mouse(LineBufferCanvas canvas, int type, int x, int y) {
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		canvas.notifyListeners(type, e);
	}

	static int countDark(ImageData data, Rectangle r) {
		int n = 0;
		for (int y = r.y; y < r.y + r.height; y++) {
			for (int x = r.x; x < r.x + r.width; x++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				// A pixel counts as dark when its channels sum below 200, e.g. (60, 60, 60) gives
				// 180; white never counts.
				if (rgb.red + rgb.green + rgb.blue < 200) {
					n++;
				}
			}
		}
		return n;
	}
}
