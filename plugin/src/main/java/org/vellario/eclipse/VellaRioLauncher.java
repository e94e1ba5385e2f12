/*
 * Builds VellaRio command lines from a SelectInfo and runs the main class org.vellario.VellaRio in
 * a new VM that uses the project's JVM and runtime classpath. Each command picks its scope in the
 * order package, then method, then class, and writes to the output directory taken from the plugin
 * preferences. launch blocks until every started process has ended, then logs their output.
 */
package org.vellario.eclipse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.vellario.eclipse.tools.JdtTools;
import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.magicwerk.brownies.core.ThreadTools;
import org.vellario.ext.org.slf4j.LoggerFactory;
import org.vellario.testng.eclipse.VellaRioPlugin;
import org.vellario.testng.eclipse.VMRunnerTools;
import org.vellario.testng.eclipse.util.PreferenceStoreUtil;

/**
 * Runs VellaRio commands (save, delete, invalidate) in a separate VM of the project.
 */
public class VellaRioLauncher {
	private static Logger LOG = (Logger)LoggerFactory.getLogger(VellaRioLauncher.class);

	public static void saveTest(SelectInfo selectInfo) {
		LOG.debug("saveTest: " + selectInfo.projectName);

		IJavaProject prj = JdtTools.getJavaProject(selectInfo.projectName);
		PreferenceStoreUtil storage = VellaRioPlugin.getPluginPreferenceStore();
		// The absolute output path depends on the project, so each project keeps its own VellaRio
		// directory.
		String dir = storage.getVellaRioOutPathAbs(prj).toOSString();

		String[] args;
		if (selectInfo.packageName != null) {
			// Example: package a.b gives "-save -dir <dir> -package a.b"; method bar of a.b.Foo
			// gives "-method a.b.Foo.bar".
			args = new String[] { "-save", "-dir", dir, "-package", selectInfo.packageName };
		} else if (selectInfo.methodName != null) {
			args = new String[] { "-save", "-dir", dir, "-method", selectInfo.className + "." + selectInfo.methodName };
		} else {
			args = new String[] { "-save", "-dir", dir, "-class", selectInfo.className };
		}

		launch(prj, "org.vellario.VellaRio", args);
	}

	public static void deleteTest(SelectInfo selectInfo) {
		LOG.debug("deleteTest: " + selectInfo.projectName);

		IJavaProject prj = JdtTools.getJavaProject(selectInfo.projectName);
		PreferenceStoreUtil storage = VellaRioPlugin.getPluginPreferenceStore();
		String dir = storage.getVellaRioOutPathAbs(prj).toOSString();

		String[] args;
		if (selectInfo.packageName != null) {
			args = new String[] { "-delete", "-dir", dir, "-package", selectInfo.packageName };
		} else if (selectInfo.methodName != null) {
			// The method name "-missing" is used as a marker: it sends "-missing" with the class
			// name instead of a method argument.
			if (selectInfo.methodName.equals("-missing")) {
				args = new String[] { "-delete", "-dir", dir, "-missing", selectInfo.className };
			} else {
				args = new String[] { "-delete", "-dir", dir, "-method", selectInfo.className + "." + selectInfo.methodName };
			}
		} else {
			args = new String[] { "-delete", "-dir", dir, "-class", selectInfo.className };
		}

		launch(prj, "org.vellario.VellaRio", args);
	}

	public static void invalidateTest(SelectInfo selectInfo) {
		LOG.debug("invalidateTest: " + selectInfo.projectName);

		IJavaProject prj = JdtTools.getJavaProject(selectInfo.projectName);
		PreferenceStoreUtil storage = VellaRioPlugin.getPluginPreferenceStore();
		String dir = storage.getVellaRioOutPathAbs(prj).toOSString();

		String[] args;
		if (selectInfo.packageName != null) {
			args = new String[] { "-invalidate", "-dir", dir, "-package", selectInfo.packageName };
		} else if (selectInfo.methodName != null) {
			args = new String[] { "-invalidate", "-dir", dir, "-method", selectInfo.className + "." + selectInfo.methodName };
		} else {
			args = new String[] { "-invalidate", "-dir", dir, "-class", selectInfo.className };
		}

		launch(prj, "org.vellario.VellaRio", args);
	}

	static void launch(IJavaProject proj, String main, String[] args) {
		// No extra VM arguments are passed.
		launch(proj, main, new String[0], args);
	}

	static void launch(IJavaProject proj, String main, String[] vmArgs, String[] args) {
		try {
			IVMInstall vm = JavaRuntime.getVMInstall(proj);
			if (vm == null) {
				// Falls back to the workspace default JVM when none is set for the project.
				vm = JavaRuntime.getDefaultVMInstall();
			}
			IVMRunner vmr = vm.getVMRunner(ILaunchManager.RUN_MODE);

			// The project's default runtime classpath must include the VellaRio classes for the
			// main class to load.
			String[] cp = JavaRuntime.computeDefaultRuntimeClassPath(proj);
			VMRunnerConfiguration config = new VMRunnerConfiguration(main, cp);
			config.setVMArguments(vmArgs);
			config.setProgramArguments(args);
			LOG.debug("VellaRioLauncher: " + VMRunnerTools.toString(config));

			// A launch without a configuration only collects the processes started by the runner.
			ILaunch launch = new Launch(null, ILaunchManager.RUN_MODE, null);
			vmr.run(config, launch, null);

			IProcess[] processes = launch.getProcesses();

			// Wait until all processes have terminated
			while (true) {
				int i = 0;
				// The scan stops at the first running process; reaching the end means all have
				// ended, and an empty process list ends the wait at once.
				for (; i < processes.length; ++i) {
					IProcess process = processes[i];
					if (!process.isTerminated())
						break;
				}
				if (i == processes.length)
					break;
				// Polls every 100 ms, blocking the calling thread until the VM exits.
				ThreadTools.sleep(100);
			}

			for (int j = 0; j < processes.length; j++) {
				IProcess process = processes[j];
				// Output read after termination holds everything the monitor buffered; both
				// streams are logged at info, and blank output is skipped.
				String out = process.getStreamsProxy().getOutputStreamMonitor().getContents();
				if (out != null && out.trim().length() > 0) {
					LOG.info(out);
				}
				String err = process.getStreamsProxy().getErrorStreamMonitor().getContents();
				if (err != null && err.trim().length() > 0) {
					LOG.info(err);
				}
			}

		} catch (CoreException e) {
			// Launch failures become unchecked, so the commands above need no exception handling.
			throw new RuntimeException(e);
		}

	}

}

/* EOF */
