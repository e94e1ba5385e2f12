package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tools for the running system.
 */
public class SystemTools {

	/**
	 * Return number of active threads in the current thread group.
	 *
	 * @return number of threads
	 */
	public static int getThreadCount() {
		return Thread.activeCount();
	}
}
