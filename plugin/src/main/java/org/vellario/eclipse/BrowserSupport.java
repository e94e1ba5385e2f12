package org.vellario.eclipse;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.vellario.eclipse.tools.JdtTools;
import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;
import org.vellario.testng.eclipse.VellaRioPlugin;

/**
 * Shows the reports of a selection in Eclipse's browser and refreshes the output folder.
 * <p>
 * The output folder &lt;dir&gt; of a project is {@link org.vellario.testng.eclipse.util.PreferenceStoreUtil#getVellaRioOutPathAbs}.
 * It holds one result per test method, which is also its report (&lt;class&gt; is the fully qualified class name):
 * <pre>
 * &lt;dir&gt;/actual/&lt;class&gt;/&lt;method&gt;.html        result of the last test run, written by the tests
 * &lt;dir&gt;/reference/&lt;class&gt;/&lt;method&gt;.html     reference result: the actual one, copied by save
 * &lt;dir&gt;/reference/&lt;class&gt;/&lt;method&gt;.invalid  marks the reference result as invalid
 * </pre>
 * The TestNG run of {@link VellaRioNGLauncher} also puts TestNG's own reports in &lt;dir&gt;, and a profiled run
 * its flight recording in &lt;dir&gt;/profile.jfr.
 */
public class BrowserSupport {
	private static Logger LOG = (Logger)LoggerFactory.getLogger(BrowserSupport.class);

	static final String ACTUAL = "actual";
	static final String REFERENCE = "reference";

	/** URL shown by each browser we opened, by browser id */
	private static Map<String, URL> openUrls = new LinkedHashMap<>();

	public static void showActualReport(SelectInfo selectInfo) {
		showReport(selectInfo, ACTUAL);
	}

	public static void showReferenceReport(SelectInfo selectInfo) {
		showReport(selectInfo, REFERENCE);
	}

	/**
	 * Reloads the reports shown by the browsers opened here.
	 */
	public static void refreshOpenHtmlFiles(SelectInfo selectInfo) {
		for (Map.Entry<String, URL> e : openUrls.entrySet()) {
			openUrl(e.getKey(), e.getValue());
		}
	}

	/**
	 * Refreshes the output folder in the workspace, if it lies in the workspace.
	 */
	public static void refreshVellaRioDir(SelectInfo selectInfo) {
		IContainer dir = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(getOutPath(selectInfo));
		if (dir != null) {
			try {
				dir.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (Exception e) {
				LOG.info("Refresh {} failed", dir, e);
			}
		}
	}

	static IPath getOutPath(SelectInfo selectInfo) {
		return VellaRioPlugin.getPluginPreferenceStore().getVellaRioOutPathAbs(JdtTools.getJavaProject(selectInfo.projectName));
	}

	/**
	 * Returns the report of the method, or the folder of the class (also for the marker "-missing"), or
	 * for a package or source folder the folder of the kind ("actual" or "reference").
	 */
	static File getReportFile(SelectInfo selectInfo, String kind) {
		File file = new File(getOutPath(selectInfo).toFile(), kind);
		if (selectInfo.className != null) {
			file = new File(file, selectInfo.className);
			if (selectInfo.methodName != null && !selectInfo.methodName.equals("-missing")) {
				file = new File(file, selectInfo.methodName + ".html");
			}
		}
		return file;
	}

	static void showReport(SelectInfo selectInfo, String kind) {
		try {
			URL url = getReportFile(selectInfo, kind).toURI().toURL();
			String id = "org.vellario.eclipse." + kind;
			openUrls.put(id, url);
			openUrl(id, url);
		} catch (Exception e) {
			LOG.info("Show report failed", e);
		}
	}

	/**
	 * Opens the URL in the browser with the id, which is created or reused.
	 */
	static void openUrl(String id, URL url) {
		try {
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
			support.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.NAVIGATION_BAR, id, "VellaRio " + id.substring(id.lastIndexOf('.') + 1), url.toString()).openURL(url);
		} catch (Exception e) {
			LOG.info("Open {} failed", url, e);
		}
	}
}
