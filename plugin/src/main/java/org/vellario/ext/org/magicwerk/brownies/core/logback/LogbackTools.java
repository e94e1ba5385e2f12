package org.vellario.ext.org.magicwerk.brownies.core.logback;

import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Access to loggers.
 */
public class LogbackTools {

	/**
	 * Returns the logger named after the calling class.
	 */
	public static Logger getLogger() {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return LoggerFactory.getLogger(caller);
	}

	/**
	 * Returns the logger for messages which are shown on the console.
	 */
	public static Logger getConsoleLogger() {
		return LoggerFactory.getLogger("console");
	}
}
