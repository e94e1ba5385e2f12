package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Map;

/**
 * Tools for threads.
 */
public class ThreadTools {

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
