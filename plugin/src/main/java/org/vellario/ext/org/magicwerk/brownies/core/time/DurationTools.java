package org.vellario.ext.org.magicwerk.brownies.core.time;

/**
 * Formatting of durations.
 */
public class DurationTools {

	/**
	 * Formats a duration given in milliseconds: below one second as "250 ms", else in seconds with
	 * three decimals, e.g. "1.250 s".
	 */
	public static String formatMillis(long millis) {
		if (Math.abs(millis) < 1000) {
			return millis + " ms";
		}
		long abs = Math.abs(millis);
		String fraction = String.valueOf(1000 + abs % 1000).substring(1);
		return (millis < 0 ? "-" : "") + (abs / 1000) + "." + fraction + " s";
	}
}
