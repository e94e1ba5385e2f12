package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.Objects;

/**
 * Description of a font independent of a device.
 * The style holds the SWT bits (1 = bold, 2 = italic) and additionally 4 = underline and 8 = strikeout.
 */
public class GCFont {

	private final String name;
	private final int height;
	private final int style;

	/**
	 * @param name font name
	 * @param height height in points
	 * @param style style bits
	 */
	public GCFont(String name, int height, int style) {
		this.name = name;
		this.height = height;
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public int getHeight() {
		return height;
	}

	public int getStyle() {
		return style;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GCFont)) {
			return false;
		}
		GCFont that = (GCFont) obj;
		return name.equals(that.name) && height == that.height && style == that.style;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, height, style);
	}
}
