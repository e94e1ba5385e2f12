package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.util.Locale;

/**
 * Units for sizes in bytes, each 1024 times the one before.
 */
public enum ByteUnit {
	B, KB, MB, GB, TB;

	/**
	 * Formats a number of bytes with the largest unit it fills at least once, e.g. "512 B", "1.5 KB".
	 */
	public static String format(long bytes) {
		ByteUnit[] units = values();
		int i = 0;
		double value = bytes;
		while (i < units.length - 1 && Math.abs(value) >= 1024) {
			value /= 1024;
			i++;
		}
		if (i == 0) {
			return bytes + " " + B;
		}
		return String.format(Locale.ROOT, "%.1f %s", value, units[i]);
	}
}
