package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.concurrent.Callable;

/**
 * Running of code.
 */
public class RunTools {

	/**
	 * Calls the callable and returns its result, or null if it throws an exception.
	 */
	public static <T> T callIf(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			return null;
		}
	}
}
