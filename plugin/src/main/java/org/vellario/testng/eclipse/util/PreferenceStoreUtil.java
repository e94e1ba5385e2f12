package org.vellario.testng.eclipse.util;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Reads the preferences of the plug-in.
 */
public class PreferenceStoreUtil {
	/** Preference: folder for the results and reports, relative to the project or absolute */
	public static final String OUT_DIR = "vellarioOutDir";
	/** Default of {@link #OUT_DIR} */
	public static final String OUT_DIR_DEFAULT = "vellario";

	private IPreferenceStore store;

	public PreferenceStoreUtil(IPreferenceStore store) {
		this.store = store;
		store.setDefault(OUT_DIR, OUT_DIR_DEFAULT);
	}

	/**
	 * Returns the absolute file system path of the project's folder for results and reports.
	 */
	public IPath getVellaRioOutPathAbs(IJavaProject project) {
		IPath path = new Path(store.getString(OUT_DIR));
		return path.isAbsolute() ? path : project.getProject().getLocation().append(path);
	}
}
