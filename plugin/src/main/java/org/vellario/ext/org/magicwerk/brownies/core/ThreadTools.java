package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Helper functions for threads.
 */
public class ThreadTools {

	/**
	 * Sleeps for the given milliseconds. An interruption is rethrown unchecked, with the thread's
	 * interrupt flag set again.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
}
