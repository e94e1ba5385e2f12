package org.vellario.eclipse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.vellario.eclipse.tools.JdtTools;
import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Runs tests with TestNG in a separate VM of the project.
 */
public class VellaRioNGLauncher {
	private static Logger LOG = (Logger)LoggerFactory.getLogger(VellaRioNGLauncher.class);

	/**
	 * Runs the selected tests and blocks until the VM has exited. Precedence is package, then method,
	 * then class, then source folder. A package or source folder runs the test classes in it
	 * ({@link CommandHandler#isTestType}). TestNG's output folder is the VellaRio output folder
	 * (layout: {@link BrowserSupport}). With profile, the VM records a flight recording in &lt;dir&gt;/profile.jfr.
	 */
	public static void runTest(SelectInfo selectInfo, boolean profile) {
		LOG.debug("runTest: " + selectInfo);

		IJavaProject prj = JdtTools.getJavaProject(selectInfo.projectName);
		String dir = BrowserSupport.getOutPath(selectInfo).toOSString();

		String[] args;
		if (selectInfo.packageName != null || selectInfo.className == null) {
			List<String> classes = getTestClasses(prj, selectInfo);
			if (classes.isEmpty()) {
				LOG.info("No test classes: " + selectInfo);
				return;
			}
			args = new String[] { "-d", dir, "-testclass", String.join(",", classes) };
		} else if (selectInfo.methodName != null) {
			args = new String[] { "-d", dir, "-methods", selectInfo.className + "." + selectInfo.methodName };
		} else {
			args = new String[] { "-d", dir, "-testclass", selectInfo.className };
		}
		String[] vmArgs = new String[0];
		if (profile) {
			// The VM can't start its recording into a missing folder, and TestNG makes it only once the VM runs
			new File(dir).mkdirs();
			vmArgs = new String[] { "-XX:StartFlightRecording=settings=profile,filename=" + dir + File.separator + "profile.jfr" };
		}

		VellaRioLauncher.launch(prj, "org.testng.TestNG", vmArgs, args);
	}

	/**
	 * Returns the test classes in the source folders of the project, limited to the selected source
	 * folder or package.
	 */
	static List<String> getTestClasses(IJavaProject prj, SelectInfo selectInfo) {
		try {
			List<String> classes = new ArrayList<>();
			for (IPackageFragmentRoot root : prj.getPackageFragmentRoots()) {
				if (root.getKind() != IPackageFragmentRoot.K_SOURCE
						|| selectInfo.sourceFolder != null && !root.getElementName().equals(selectInfo.sourceFolder)) {
					continue;
				}
				for (IJavaElement child : root.getChildren()) {
					IPackageFragment pkg = (IPackageFragment) child;
					if (selectInfo.packageName != null && !pkg.getElementName().equals(selectInfo.packageName)) {
						continue;
					}
					for (ICompilationUnit unit : pkg.getCompilationUnits()) {
						for (IType type : unit.getTypes()) {
							if (CommandHandler.isTestType(type)) {
								classes.add(type.getFullyQualifiedName());
							}
						}
					}
				}
			}
			return classes;
		} catch (JavaModelException e) {
			throw new RuntimeException(e);
		}
	}
}
