package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.awt.geom.Point2D;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Canvas;

/**
 * Provide similar functionality as the original GC class, but uses user space coordinates.
 *
 */
public class GraphicsPrinter {

	private Canvas canvas;
	private GC gc;
	private Device device;
	/**
	 * mediaRect and printRect are equal except with the (GC, Device) constructor, where printRect
	 * is the device client area.
	 */
	private Rectangle mediaRect;
	private Rectangle printRect;
	/**
	 * Fixed at construction and used to turn px values into inches.
	 */
	private Point dpi;

	private UnitSize pageSize;
	private Unit unit;
	private UnitPoint currPt;

	// Convert coordinates from user coordinates to device coordinates:
	// devX = usrX * scaleX + translateX;
	// devY = usrY * scaleY + translateY;

	private int translateX;
	private int translateY;
	/**
	 * scaleX/scaleY give device pixels per user unit. scaleImg and scaleFont compare the page size
	 * at device DPI with the target area, so they are 1 when the page fills the media.
	 */
	private double scaleX;
	private double scaleY;
	private double scaleImgX;
	private double scaleImgY;
	private double scaleFont;

	/**
	 * Both media and print area are the device bounds, so no margin offset applies. The scale of 1
	 * is replaced by setPageSize.
	 */
	public GraphicsPrinter(GC gc) {
		this.gc = gc;
		this.device = gc.getDevice();
		this.mediaRect = device.getBounds();
		this.printRect = device.getBounds();
		this.dpi = device.getDPI();
		this.unit = Unit.px;
		this.scaleX = 1;
		this.scaleY = 1;
		// Must run last because it reads device and mediaRect set above.
		setPageSize();
	}

	public GraphicsPrinter(GC gc, Device device) {
		this.gc = gc;
		this.device = device;
		this.mediaRect = device.getBounds();
		this.printRect = device.getClientArea();
		this.dpi = device.getDPI();
		this.unit = Unit.px;
		this.scaleX = 1;
		this.scaleY = 1;
		setPageSize();
	}

	/**
	 * On a canvas the client area serves as both media and print area, and the DPI comes from the
	 * canvas's display.
	 */
	public GraphicsPrinter(GC gc, Canvas canvas) {
		this.canvas = canvas;
		this.gc = gc;
		this.device = canvas.getDisplay();
		this.mediaRect = canvas.getClientArea();
		this.printRect = mediaRect;
		this.dpi = device.getDPI();
		this.unit = Unit.px;
		this.scaleX = 1;
		this.scaleY = 1;
		setPageSize();
	}

	// Properties
	// ----------

	public Canvas getCanvas() {
		return canvas;
	}

	public GC getGc() {
		return gc;
	}

	public void setGc(GC gc) {
		this.gc = gc;
	}

	public Device getDevice() {
		return device;
	}

	public Rectangle getMediaRect() {
		return mediaRect;
	}

	// Return page rectangle in current units
	public UnitRect getPageRect() {
		// The page rectangle always starts at 0,0 in the page's own unit.
		return new UnitRect(pageSize.unit, 0, 0, pageSize.sizeX, pageSize.sizeY);
	}

	// Return page size in current units
	public UnitSize getPageSize() {
		return pageSize;
	}

	/**
	 * Derives the page size in inches from the pixel size at device DPI, e.g. 1700x2200 px at 200
	 * DPI gives 8.5x11 in. It then maps that page onto 'rect'.
	 */
	public void setPageSize(Rectangle rect) {
		Point deviceDPI = device.getDPI();
		double sizeX = (double) rect.width / deviceDPI.x; // in
		double sizeY = (double) rect.height / deviceDPI.y; // in
		UnitSize size = new UnitSize(Unit.in, sizeX, sizeY);
		setPageSize(size, rect);
	}

	/**
	 * After this the current unit is inches, scaleX equals the horizontal device DPI and scaleImgX
	 * is 1.
	 */
	public void setPageSize() {
		Point deviceDPI = device.getDPI();
		double sizeX = (double) mediaRect.width / deviceDPI.x; // in
		double sizeY = (double) mediaRect.height / deviceDPI.y; // in
		UnitSize size = new UnitSize(Unit.in, sizeX, sizeY);
		setPageSize(size);
	}

	public void setPageSize(UnitSize size) {
		setPageSize(size, mediaRect);
	}

	// Set page size and compute transformation between window coordinates (pixels) and user
	// coordinates
	public void setPageSize(UnitSize size, Rectangle pageMediaRect) {
		// All later user coordinates use this unit until the next call.
		this.pageSize = size;
		this.unit = size.unit;

		// Convert size to device pixels
		Point deviceDPI = device.getDPI();
		// Page size in device pixels at device DPI, e.g. 210 mm at 300 DPI gives 210*300/25.4,
		// about 2480 px.
		double sizeX = 0;
		double sizeY = 0;
		switch (this.unit) {
			case cm:
				sizeX = size.sizeX * deviceDPI.x / 2.54;
				sizeY = size.sizeY * deviceDPI.y / 2.54;
				break;
			case mm:
				sizeX = size.sizeX * deviceDPI.x / 25.4;
				sizeY = size.sizeY * deviceDPI.y / 25.4;
				break;
			case in:
				sizeX = size.sizeX * deviceDPI.x;
				sizeY = size.sizeY * deviceDPI.y;
				break;
			case pt: // point
				sizeX = size.sizeX * deviceDPI.x / 72.0;
				sizeY = size.sizeY * deviceDPI.y / 72.0;
				break;
			case px: // pixel
				sizeX = size.sizeX;
				sizeY = size.sizeY;
				break;
			default:
				assert false;
				break;
		}

		// Offset by device bounds
		if (mediaRect.equals(printRect)) {
			// "normal" page
			this.translateX = pageMediaRect.x;
			this.translateY = pageMediaRect.y;
		} else {
			// Treats the printable area as centred on the media, e.g. media 2550 px wide and print
			// 2400 px wide shifts left by 75 px.
			this.translateX = pageMediaRect.x - (mediaRect.width - printRect.width) / 2;
			this.translateY = pageMediaRect.y - (mediaRect.height - printRect.height) / 2;
		}

		// Compute scale factor depending on media size and space available to draw
		this.scaleImgX = pageMediaRect.width / sizeX;
		this.scaleImgY = pageMediaRect.height / sizeY;
		this.scaleX = pageMediaRect.width / size.sizeX;
		this.scaleY = pageMediaRect.height / size.sizeY;
		// Fonts scale by the vertical factor only.
		this.scaleFont = scaleImgY;
	}

	// Convert from current unit to device
	public Point usr2devPt(double x, double y) {
		// Each axis is rounded to whole device pixels separately.
		return new Point( //
				this.translateX + (int) Math.round(x * scaleX), //
				this.translateY + (int) Math.round(y * scaleY));
	}

	// Convert from given unit to device
	public Point usr2devPt(Unit u, double x, double y) {
		// Pixel values are first turned into inches at the stored DPI, e.g. 150 px at 300 DPI is
		// 0.5 in, then converted to the current unit.
		if (u == Unit.px) {
			x = x / dpi.x;
			y = y / dpi.y;
			u = Unit.in;
		}

		// Convert to current unit
		x = u.convert(x, this.unit);
		y = u.convert(y, this.unit);
		return new Point( //
				this.translateX + (int) Math.round(x * scaleX), //
				this.translateY + (int) Math.round(y * scaleY));
	}

	// Convert size from given unit to device
	public Point usr2devSize(Unit u, double x, double y) {
		// Same conversion as usr2devPt with a unit, but without translation, because this is a
		// length and not a position.
		if (u == Unit.px) {
			x = x / dpi.x;
			y = y / dpi.y;
			u = Unit.in;
		}

		// Convert to current unit
		x = u.convert(x, this.unit);
		y = u.convert(y, this.unit);
		return new Point( //
				(int) Math.round(x * scaleX), //
				(int) Math.round(y * scaleY));
	}

	// Convert from the rectangle's unit to device
	public Rectangle usr2devRect(UnitRect urect) {
		Point pt0 = usr2devPt(urect.unit, urect.x0, urect.y0);
		Point pt1 = usr2devPt(urect.unit, urect.x1, urect.y1);
		// Width and height are differences of rounded corners, so rectangles that share a corner
		// value share the same device edge.
		return new Rectangle(pt0.x, pt0.y, pt1.x - pt0.x, pt1.y - pt0.y);
	}

	/**
	 * Inverse of usr2devPt without rounding; the result is in the current unit.
	 */
	public UnitPoint dev2usrPt(int x, int y) {
		double ux = (x - this.translateX) / this.scaleX;
		double uy = (y - this.translateY) / this.scaleY;
		return new UnitPoint(this.unit, ux, uy);
	}

	/**
	 * The result holds both corners, not a width and height.
	 */
	public UnitRect dev2usrRect(Rectangle rect) {
		double ux0 = (rect.x - this.translateX) / this.scaleX;
		double uy0 = (rect.y - this.translateY) / this.scaleY;
		double ux1 = (rect.x + rect.width - this.translateX) / this.scaleX;
		double uy1 = (rect.y + rect.height - this.translateY) / this.scaleY;
		return new UnitRect(this.unit, ux0, uy0, ux1, uy1);
	}

	// Get current point in current units
	public UnitPoint getCurrPtUC() {
		// Null until one of the drawString methods with double coordinates has run.
		return currPt;
	}

	// Operations
	// ----------

	// Draw image at given position scaled to size contained in ImageData
	public void drawImage(double x, double y, ImageData imageData) {
		// A DPI of 0 selects the page scale only, so one image pixel covers one device pixel when
		// the page is at natural size.
		drawImage(x, y, imageData, 0);
	}

	// Draw image at given position, scaling to physical size implied by ImageData and given DPI
	public void drawImage(double x, double y, ImageData imageData, int imageDPI) {
		Point deviceDPI = device.getDPI();
		double sx;
		double sy;

		// A non-positive DPI means no image DPI is applied. Otherwise the image keeps its physical
		// size, e.g. a 96 DPI image on a 600 DPI device is enlarged 6.25 times.
		if (imageDPI <= 0) {
			sx = scaleImgX;
			sy = scaleImgY;
		} else {
			sx = scaleImgX * deviceDPI.x / imageDPI;
			sy = scaleImgY * deviceDPI.y / imageDPI;
		}

		Image image = new Image(device, imageData);

		Point pt = usr2devPt(x, y);
		gc.drawImage(image, //
				0, 0, imageData.width, imageData.height, //
				pt.x, pt.y, //
				(int) Math.round(imageData.width * sx), (int) Math.round(imageData.height * sy));
		// SWT images hold native resources, so this per-call image is disposed straight after
		// drawing.
		image.dispose();
	}

	// Create a new Font with the given name, scaling its size to the page
	public Font newFont(String name, int size, int style) {
		// The point size is scaled by scaleFont, e.g. 10 with scale 1.5 gives 15. The caller owns
		// the Font and must dispose it.
		return new Font(device, name, (int) Math.round(size * scaleFont), style);
	}

	public Color newColor(int red, int green, int blue) {
		// The caller owns the Color and must dispose it.
		return new Color(device, red, green, blue);
	}

	// Return font height in device coordinates
	public int getFontHeight() {
		return gc.getFontMetrics().getHeight();
	}

	// Return font height in current units
	public double getFontHeightUC() {
		int fontHeight = gc.getFontMetrics().getHeight();
		// Divided by the vertical scale because font height is a vertical distance.
		return fontHeight / scaleY;
	}

	// Return string extent in current units
	public Point2D.Double stringExtentUC(String text) {
		Point pt = gc.stringExtent(text);
		return new Point2D.Double(pt.x / scaleX, pt.y / scaleY);
	}

	/**
	 * Returned in device pixels, not current units.
	 */
	public int stringWidth(String text) {
		return gc.stringExtent(text).x;
	}

	// Draw string at the position 'x','y' from the origin, which defaults to the top left corner of
	// the page
	public void drawString(String str, double x, double y) {
		drawString(str, Align.LEFT, x, y);
	}

	// Draw string at the position 'x','y' from the origin, which defaults to the top left corner of
	// the page
	public void drawString(String str, Align align, double x, double y) {
		// For LEFT the point is the top-left of the text. CENTER and RIGHT shift it left by half
		// or all of the text width.
		Point pt = usr2devPt(x, y);
		Point ext = gc.stringExtent(str);
		switch (align) {
			case LEFT:
				break;
			case CENTER:
				pt.x -= ext.x / 2;
				break;
			case RIGHT:
				pt.x -= ext.x;
				break;
			default:
				throw new IllegalArgumentException("Unsupported align value " + align);
		}

		gc.drawString(str, pt.x, pt.y);

		// currPt becomes the bottom-right corner of the drawn text, in current units.
		currPt = dev2usrPt(pt.x + ext.x, pt.y + ext.y);
	}

	// Draw multiple lines with the text starting at the position 'x','y' from the origin, which
	// defaults to the top left corner of the page
	public void drawString(String[] lines, double x, double y) {
		FontMetrics fontMetrics = gc.getFontMetrics();

		Point pt = usr2devPt(x, y);

		Point ext = null;
		for (int i = 0; i < lines.length; i++) {
			gc.drawString(lines[i], pt.x, pt.y);
			Point ext2 = gc.textExtent(lines[i]);
			// ext keeps the widest line width, with the height of the first line.
			if (ext == null) {
				ext = ext2;
			} else if (ext2.x > ext.x) {
				ext.x = ext2.x;
			}
			pt.y += fontMetrics.getHeight();
		}

		// For an empty array nothing is drawn and currPt is the start point. Otherwise currPt is
		// the right edge of the widest line, below the last line.
		if (ext == null) {
			currPt = dev2usrPt(pt.x, pt.y);
		} else {
			currPt = dev2usrPt(pt.x + ext.x, pt.y);
		}
	}

	// Draw text inside a box
	// Text can be left, right, center or justified aligned
	// Excess text is ignored
	public void drawText(String line, Align align, double x0, double y0, double x1, double y1) {
		// Lines break at spaces and tabs. Text is clipped to the box, and lines starting below it
		// are dropped.
		FontMetrics fontMetrics = gc.getFontMetrics();
		Point pt0 = usr2devPt(x0, y0);
		Point pt1 = usr2devPt(x1, y1);

		int width = pt1.x - pt0.x;
		int height = pt1.y - pt0.y;

		Region region = new Region();
		region.add(new Rectangle(pt0.x, pt0.y, width, height));
		// Replaces any clipping the caller set. At the end clipping is cleared, not restored.
		gc.setClipping(region);

		Point pt = new Point(pt0.x, pt0.y);
		char[] chars = line.toCharArray();
		int lineStart = 0;
		int lineEnd = 0;
		String textFit = null;
		Point extentFit = null;
		// Each pass lays out one line starting at lineStart. lineEnd marks where its fitting text
		// stops.
		do {
			// First phase: find how many words fit on the line
			int lineSpaces = 0;
			int spaces = 0;
			int i = lineStart;
			lineEnd = i;
			// Grows the candidate word by word. The measured text includes inner white space but
			// not trailing white space, and lineSpaces counts the inner white space characters.
			while (true) {
				if (i < chars.length && chars[i] != ' ' && chars[i] != '\t') {
					i++;
					continue;
				}
				// Found end of a word

				String text = new String(chars, lineStart, i - lineStart);
				Point extent = gc.textExtent(text, 0);
				if (extent.x > width) {
					break;
				}
				lineEnd = i;
				lineSpaces = spaces;
				textFit = text;
				extentFit = extent;
				if (i == chars.length) {
					// Reached end of line
					break;
				}

				// Skip white space up to the next word
				while (i < chars.length && (chars[i] == ' ' || chars[i] == '\t')) {
					spaces++;
					i++;
				}
			}
			// A word wider than the box is broken by characters. At least one character is always
			// taken, so the loop advances even if it does not fit; at the end of the text there is
			// none to take.
			if (lineEnd == lineStart && lineEnd < chars.length) {
				// Take at least one character
				i = lineStart + 1;
				while (true) {
					String text = new String(chars, lineStart, i - lineStart);
					Point extent = gc.textExtent(text, 0);
					if (extent.x > width) {
						if (i == lineStart + 1) {
							lineEnd = i;
							textFit = text;
							extentFit = extent;
						}
						break;
					}
					lineEnd = i;
					textFit = text;
					extentFit = extent;
					i++;
				}
			}

			// Second phase: layout the line
			if (align == Align.JUSTIFY) {
				pt.x = pt0.x;
				if (lineEnd == chars.length || lineSpaces == 0) {
					// Last line, or a line of a single word, should not be justified
					gc.drawString(textFit, pt.x, pt.y, true);
				} else {
					if (lineSpaces > 0) {
						// First layout white space as requested
						int expandTotal = width - extentFit.x;
						int space = 0;
						i = lineStart;
						while (true) {
							// Find word boundaries
							int wordStart = i;
							while (i < lineEnd) {
								if (chars[i] == ' ' || chars[i] == '\t') {
									break;
								}
								i++;
							}

							String text = new String(chars, wordStart, i - wordStart);
							gc.drawString(text, pt.x, pt.y, true);

							if (i == lineEnd) {
								break;
							}

							int newSpace = space;
							// The fitted text ends in a non-blank character, so this scan stops
							// before lineEnd.
							while (chars[i] == ' ' || chars[i] == '\t') {
								newSpace++;
								i++;
							}

							assert i < lineEnd;

							// Compute expansion, added to the width of the word and the blanks after it
							int expand = (int) Math.round((double) expandTotal / lineSpaces * newSpace)
									- (int) Math.round((double) expandTotal / lineSpaces * space);
							pt.x += gc.textExtent(new String(chars, wordStart, i - wordStart), 0).x + expand;
							space = newSpace;
						}
					}
					if (extentFit.x <= width) {
						// If this is not the case, we did not find a break position by char

					}
				}
			} else {
				switch (align) {
					case LEFT:
						pt.x = pt0.x;
						break;
					case CENTER:
						pt.x = (pt0.x + pt1.x - extentFit.x) / 2;
						break;
					case RIGHT:
						pt.x = pt1.x - extentFit.x;
						break;
					default:
						assert false;
						break;
				}
				// Drawn transparent so the area behind the text is not filled.
				gc.drawString(textFit, pt.x, pt.y, true);
			}

			pt.y += fontMetrics.getHeight();
			// Stops once the next line would start below the box. The last drawn line may still be
			// clipped at the bottom.
			if (pt.y > pt1.y) {
				break;
			}

			// Next line
			lineStart = lineEnd;

			// Skip word delimiters
			while (lineStart < chars.length && (chars[lineStart] == ' ' || chars[lineStart] == '\t')) {
				lineStart++;
			}

		} while (lineEnd != chars.length);

		gc.setClipping((Region) null);
		// The Region holds native resources and is disposed only after clipping no longer uses it.
		region.dispose();
	}

	// Draw a line between the point 'x0','y0' and 'x1','y1'
	public void drawLine(double x0, double y0, double x1, double y1) {
		Point pt0 = usr2devPt(x0, y0);
		Point pt1 = usr2devPt(x1, y1);
		gc.drawLine(pt0.x, pt0.y, pt1.x, pt1.y);
	}

	public void drawRectangle(double x0, double y0, double x1, double y1) {
		Point pt0 = usr2devPt(x0, y0);
		Point pt1 = usr2devPt(x1, y1);
		gc.drawRectangle(pt0.x, pt0.y, pt1.x - pt0.x, pt1.y - pt0.y);
	}

	// Draw a rectangle given in its own unit
	public void drawRectangle(UnitRect rect) {
		// Sizes which are expressed in px should be converted to device size as they have no
		// correspondence in user coordinates
		Point pt0 = usr2devPt(rect.unit, rect.x0, rect.y0);
		Point pt1 = usr2devPt(rect.unit, rect.x1, rect.y1);
		gc.drawRectangle(pt0.x, pt0.y, pt1.x - pt0.x, pt1.y - pt0.y);
	}

	public void setClipping(UnitRect urect) {
		Rectangle rect = usr2devRect(urect);
		gc.setClipping(rect);
	}

	public void setLineWidth(int width) {
		gc.setLineWidth(width);
	}

	public void setLineWidth(UnitLength uwidth) {
		// The width is converted on both axes and averaged, e.g. 3 and 5 px give 4.
		Point pt = usr2devSize(uwidth.unit, uwidth.length, uwidth.length);
		int width = (pt.x + pt.y) / 2;
		gc.setLineWidth(width);
	}

	// Wrapper to SWT functions
	// ---------------------------------------------------------------------------------------------

	public void setFont(Font font) {
		gc.setFont(font);
	}

	public Font getFont() {
		return gc.getFont();
	}

	public FontMetrics getFontMetrics() {
		return gc.getFontMetrics();
	}

	public Point stringExtent(String text) {
		return gc.stringExtent(text);
	}

	public Color getSystemColor(int colorId) {
		return device.getSystemColor(colorId);
	}

	public void drawString(String string, int x, int y, boolean isTransparent) {
		gc.drawString(string, x, y, isTransparent);
	}

	public void setXORMode(boolean xor) {
		gc.setXORMode(xor);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		gc.drawLine(x1, y1, x2, y2);
	}

	public void drawRectangle(Rectangle rect) {
		gc.drawRectangle(rect);
	}

	public void fillRectangle(Rectangle rect) {
		gc.fillRectangle(rect);
	}

	public void fillRectangle(int x, int y, int width, int height) {
		gc.fillRectangle(x, y, width, height);
	}

	public Color getForeground() {
		return gc.getForeground();
	}

	public Color getBackground() {
		return gc.getBackground();
	}

	public void setForeground(Color color) {
		gc.setForeground(color);
	}

	public void setBackground(Color color) {
		gc.setBackground(color);
	}

	public void setClipping(Rectangle rect) {
		gc.setClipping(rect);
	}

	public Rectangle getClipping() {
		return gc.getClipping();
	}

	// ---------------------------------------------------------------------------------------------

	public static boolean hasFont(Device device, String fontName) {
		// true asks only for scalable fonts with this name.
		FontData[] fontList = device.getFontList(fontName, true);
		return (fontList.length > 0);
	}
}
