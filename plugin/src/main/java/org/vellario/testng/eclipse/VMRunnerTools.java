package org.vellario.testng.eclipse;

import java.io.File;

import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Helper functions for launch configurations.
 */
public class VMRunnerTools {

	/**
	 * Returns main class, VM arguments, program arguments and classpath of the configuration, for log lines.
	 */
	public static String toString(VMRunnerConfiguration config) {
		return "VMRunnerConfiguration [main=" + config.getClassToLaunch()
				+ ", vmArgs=" + String.join(" ", config.getVMArguments())
				+ ", args=" + String.join(" ", config.getProgramArguments())
				+ ", classPath=" + String.join(File.pathSeparator, config.getClassPath()) + "]";
	}
}
