package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.Objects;

/**
 * Color as used in CSS, given by its red, green and blue components (0 to 255).
 */
public class CssColor {

	public static final CssColor BLACK = new CssColor(0, 0, 0);
	public static final CssColor WHITE = new CssColor(255, 255, 255);
	public static final CssColor RED = new CssColor(255, 0, 0);
	public static final CssColor MAROON = new CssColor(128, 0, 0);
	public static final CssColor OLIVE = new CssColor(128, 128, 0);
	public static final CssColor GRAY = new CssColor(128, 128, 128);

	int red;
	int green;
	int blue;

	public CssColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	/**
	 * Returns color with same hue and saturation and the given lightness (HSL color model).
	 *
	 * @param color		color
	 * @param lightness	lightness from 0 (black) to 1 (white)
	 * @return			changed color
	 */
	public static CssColor changeLightness(CssColor color, double lightness) {
		double r = color.red / 255.0;
		double g = color.green / 255.0;
		double b = color.blue / 255.0;
		double max = Math.max(r, Math.max(g, b));
		double min = Math.min(r, Math.min(g, b));
		double l = (max + min) / 2;
		double s = 0;
		double h = 0;
		double d = max - min;
		if (d != 0) {
			s = d / (1 - Math.abs(2 * l - 1));
			if (max == r) {
				h = ((g - b) / d + 6) % 6;
			} else if (max == g) {
				h = (b - r) / d + 2;
			} else {
				h = (r - g) / d + 4;
			}
		}
		// Back from HSL with the new lightness
		double c = (1 - Math.abs(2 * lightness - 1)) * s;
		double x = c * (1 - Math.abs(h % 2 - 1));
		double m = lightness - c / 2;
		double[] rgb;
		switch ((int) h) {
		case 0:
			rgb = new double[] { c, x, 0 };
			break;
		case 1:
			rgb = new double[] { x, c, 0 };
			break;
		case 2:
			rgb = new double[] { 0, c, x };
			break;
		case 3:
			rgb = new double[] { 0, x, c };
			break;
		case 4:
			rgb = new double[] { x, 0, c };
			break;
		default:
			rgb = new double[] { c, 0, x };
			break;
		}
		return new CssColor(toComponent(rgb[0] + m), toComponent(rgb[1] + m), toComponent(rgb[2] + m));
	}

	static int toComponent(double val) {
		return (int) Math.round(Math.max(0, Math.min(1, val)) * 255);
	}

	/**
	 * Returns a lighter color: its lightness is moved halfway to white.
	 *
	 * @param color	color
	 * @return		lighter color
	 */
	public static CssColor lighten(CssColor color) {
		int max = Math.max(color.red, Math.max(color.green, color.blue));
		int min = Math.min(color.red, Math.min(color.green, color.blue));
		double l = (max + min) / 510.0;
		return changeLightness(color, l + (1 - l) / 2);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CssColor)) {
			return false;
		}
		CssColor that = (CssColor) obj;
		return red == that.red && green == that.green && blue == that.blue;
	}

	@Override
	public int hashCode() {
		return Objects.hash(red, green, blue);
	}
}
