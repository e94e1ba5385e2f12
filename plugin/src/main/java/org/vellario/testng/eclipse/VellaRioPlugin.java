/*
 * Bundle activator that stores its running instance in a static field from start until stop, so
 * the plug-in preferences can be reached through a static call.
 */
package org.vellario.testng.eclipse;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.vellario.testng.eclipse.util.PreferenceStoreUtil;

/**
 * The activator of the VellaRio bundle.
 */
public class VellaRioPlugin extends AbstractUIPlugin {
	private static VellaRioPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the preferences of the plug-in.
	 */
	public static PreferenceStoreUtil getPluginPreferenceStore() {
		// Needs start to have run and stop not yet, since plugin is null outside that span; each
		// call builds a new wrapper.
		return new PreferenceStoreUtil(plugin.getPreferenceStore());
	}
}
