package org.vellario.ext.org.magicwerk.brownies.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Functions for exceptions.
 */
public class ExceptionTools {

	/**
	 * @param error error to check
	 * @param cause possible cause, may be null
	 * @return true if cause is error itself or one of its causes, false for null
	 */
	public static boolean isCause(Throwable error, Throwable cause) {
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t == cause) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return stack trace of error as printed by {@link Throwable#printStackTrace()}
	 */
	public static String getStackTrace(Throwable error) {
		StringWriter sw = new StringWriter();
		error.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
