package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Canvas showing a page larger than its client area, scrolled by scroll bars.
 * <p>
 * Subclasses set the page size and paint in page coordinates: the visible part of the page, the view area, starts
 * at the scroll offset.
 */
public abstract class ScrollableCanvas extends Canvas {

	private final Point pageSize = new Point(0, 0);
	private int offsetX;
	private int offsetY;
	private Point lastClientSize = new Point(0, 0);
	private boolean paintBackground = true;

	public ScrollableCanvas(Composite parent, int style) {
		super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
		addListener(SWT.Paint, e -> {
			Rectangle paintRect = new Rectangle(e.x + offsetX, e.y + offsetY, e.width, e.height);
			Transform transform = new Transform(e.gc.getDevice());
			transform.translate(-offsetX, -offsetY);
			e.gc.setTransform(transform);
			if (paintBackground) {
				e.gc.fillRectangle(paintRect);
			}
			paint(e.gc, paintRect);
			e.gc.setTransform(null);
			transform.dispose();
		});
		addListener(SWT.Resize, e -> resize());
		getVerticalBar().addListener(SWT.Selection, e -> {
			offsetY = getVerticalBar().getSelection();
			syncVerticalBar();
			redraw();
		});
		getHorizontalBar().addListener(SWT.Selection, e -> {
			offsetX = getHorizontalBar().getSelection();
			redraw();
		});
	}

	/**
	 * Paint part of the page.
	 *
	 * @param gc GC whose coordinates are page coordinates
	 * @param paintRect part of the page to paint
	 */
	public abstract void paint(GC gc, Rectangle paintRect);

	/**
	 * Called when the canvas is resized.
	 */
	public void resize() {
		syncScrollBars();
		setLastClientSize();
	}

	public Point getPageSize() {
		return pageSize;
	}

	public void setPageSize(int width, int height) {
		pageSize.x = width;
		pageSize.y = height;
	}

	/**
	 * @return size of client area
	 */
	public Point getClientSize() {
		Rectangle r = getClientArea();
		return new Point(r.width, r.height);
	}

	/**
	 * @return client size saved by {@link #setLastClientSize()}, (0, 0) before
	 */
	public Point getLastClientSize() {
		return lastClientSize;
	}

	public void setLastClientSize() {
		lastClientSize = getClientSize();
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * @return visible part of the page
	 */
	public Rectangle getViewArea() {
		Point size = getClientSize();
		return new Rectangle(offsetX, offsetY, size.x, size.y);
	}

	/**
	 * If true (the default), the paint area is filled with the background color before painting.
	 *
	 * @param paintBackground paint background
	 */
	public void setPaintBackground(boolean paintBackground) {
		this.paintBackground = paintBackground;
	}

	/**
	 * Scroll vertically.
	 *
	 * @param y new vertical offset, -1 to scroll to the end of the page
	 */
	public void scrollVertically(int y) {
		offsetY = (y == -1) ? Integer.MAX_VALUE : y;
		syncVerticalBar();
		redraw();
	}

	/**
	 * Adapt scroll bars to page and client size, and redraw.
	 */
	public void syncScrollBars() {
		int width = getClientSize().x;
		offsetX = Math.max(0, Math.min(offsetX, pageSize.x - width));
		sync(getHorizontalBar(), offsetX, pageSize.x, width);
		syncVerticalBar();
		redraw();
	}

	/**
	 * Adapt vertical scroll bar to page and client size, the vertical offset is kept inside the page.
	 */
	protected void syncVerticalBar() {
		int height = getClientSize().y;
		offsetY = Math.max(0, Math.min(offsetY, pageSize.y - height));
		sync(getVerticalBar(), offsetY, pageSize.y, height);
	}

	static void sync(ScrollBar bar, int offset, int page, int client) {
		int thumb = Math.max(1, Math.min(client, page));
		bar.setValues(offset, 0, Math.max(page, thumb), thumb, Math.max(1, client / 10), Math.max(1, client));
		bar.setEnabled(page > client);
	}
}
