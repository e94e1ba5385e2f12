package org.vellario.ext.org.magicwerk.brownies.core.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Conversion of times.
 */
public class TimeTools {

	/**
	 * Returns the time in the default time zone for the given milliseconds since the epoch.
	 */
	public static ZonedDateTime toZonedDateTime(long millis) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}
}
