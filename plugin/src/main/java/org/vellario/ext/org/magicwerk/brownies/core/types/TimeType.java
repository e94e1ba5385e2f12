/*
 * Converts between ZonedDateTime values and "yyyy-MM-dd HH:mm:ss" text in the system default zone,
 * mapping null to "" and blank text back to null.
 */
package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.vellario.ext.org.magicwerk.brownies.core.function.IConverter;

/**
 * Type for points in time, written as "yyyy-MM-dd HH:mm:ss" in the system time zone.
 */
public class TimeType extends Type<ZonedDateTime> {

	static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public TimeType() {
		super(ZonedDateTime.class, new IConverter<ZonedDateTime>() {
			@Override
			public String format(ZonedDateTime value) {
				// The pattern has no zone, so the value is first shifted to the default zone to
				// write its local wall time.
				return (value == null) ? "" : value.withZoneSameInstant(ZoneId.systemDefault()).format(FORMATTER);
			}

			@Override
			public ZonedDateTime parse(String str) {
				if (str.trim().isEmpty()) {
					return null;
				}
				try {
					// The pattern yields only a local time, which is then placed in the default
					// zone.
					return LocalDateTime.parse(str.trim(), FORMATTER).atZone(ZoneId.systemDefault());
				} catch (DateTimeParseException e) {
					throw new IllegalArgumentException("Invalid time: " + str);
				}
			}
		});
	}
}
