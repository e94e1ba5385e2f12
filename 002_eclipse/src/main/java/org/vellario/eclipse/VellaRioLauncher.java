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

public class VellaRioLauncher {

    private static Logger LOG = (Logger) (Object) LoggerFactory.getLogger(VellaRioLauncher.class);

    public static void saveTest(SelectInfo selectInfo) {
        LOG.debug("saveTest: " + selectInfo.projectName);
        IJavaProject prj = JdtTools.getJavaProject(selectInfo.projectName);
        PreferenceStoreUtil storage = VellaRioPlugin.getPluginPreferenceStore();
        String dir = storage.getVellaRioOutPathAbs(prj).toOSString();
        String[] args;
        // The scope is chosen by precedence: a package name wins over a method name, and a method
        // name over the class. The same order is used in deleteTest and invalidateTest.
        if (selectInfo.packageName != null) {
            args = new String[] { "-save", "-dir", dir, "org.vellario", selectInfo.packageName };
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
            args = new String[] { "-delete", "-dir", dir, "org.vellario", selectInfo.packageName };
        } else if (selectInfo.methodName != null) {
            // A methodName of "-missing" is a marker rather than a method name. It switches to the
            // -missing option for the whole class.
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
            args = new String[] { "-invalidate", "-dir", dir, "org.vellario", selectInfo.packageName };
        } else if (selectInfo.methodName != null) {
            args = new String[] { "-invalidate", "-dir", dir, "-method", selectInfo.className + "." + selectInfo.methodName };
        } else {
            args = new String[] { "-invalidate", "-dir", dir, "-class", selectInfo.className };
        }
        launch(prj, "org.vellario.VellaRio", args);
    }

    static void launch(IJavaProject proj, String main, String[] args) {
        try {
            // Falls back to the workspace default VM when the project has none set.
            IVMInstall vm = JavaRuntime.getVMInstall(proj);
            if (vm == null)
                vm = JavaRuntime.getDefaultVMInstall();
            IVMRunner vmr = vm.getVMRunner(ILaunchManager.RUN_MODE);

            // The main class is loaded only from the project's own runtime classpath, so it must
            // be reachable from there.
            String[] cp = JavaRuntime.computeDefaultRuntimeClassPath(proj);
            VMRunnerConfiguration config = new VMRunnerConfiguration(main, cp);

            config.setProgramArguments(args);

            LOG.debug("VellaRioLauncher: " + VMRunnerTools.toString(config));

            ILaunch launch = new Launch(null, ILaunchManager.RUN_MODE, null);
            vmr.run(config, launch, null);

            // Poll until all processes have terminated, then log their output
            IProcess[] processes = launch.getProcesses();
            // Blocks the calling thread until every process has terminated, checking every 100 ms
            // with no timeout. With no processes, i equals 0 at once and the method returns
            // without logging.
            while (true) {
                int i;
                for (i = 0; i < processes.length; i++) {
                    IProcess process = processes[i];
                    if (!process.isTerminated())
                        break;
                }
                if (i == processes.length) {
                    // Output is read only after all processes have ended, so nothing is logged
                    // while the tool is still running. Both stdout and stderr are logged at info
                    // level, and blank streams are skipped.
                    for (int i1 = 0; i1 < processes.length; i1++) {
                        IProcess process = processes[i1];

                        String out = process.getStreamsProxy().getOutputStreamMonitor().getContents();
                        if (out != null && out.trim().length() > 0)
                            LOG.info(out);
                        String err = process.getStreamsProxy().getErrorStreamMonitor().getContents();
                        if (err != null && err.trim().length() > 0)
                            LOG.info(err);
                    }
                    break;
                }
                ThreadTools.sleep(100L);
            }

        } catch (CoreException e) {
            // CoreException is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

}
