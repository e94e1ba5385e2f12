package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Map;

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

	/**
	 * Return the class whose main method started the program, i.e. the class of the outermost frame of the
	 * thread named "main".
	 *
	 * @return main class, null if there is no main thread anymore
	 */
	public static Class<?> getMainClass() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = e.getValue();
			if ("main".equals(e.getKey().getName()) && stack.length > 0) {
				String name = stack[stack.length - 1].getClassName();
				try {
					return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
		return null;
	}
}
