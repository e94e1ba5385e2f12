package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Locate classes and packages through the class loader.
 */
public class ClassLoaderTools {

	/**
	 * Return location (class directory or jar file) from which the class is loaded, null if it cannot be
	 * determined.
	 */
	public static String getPathForClass(String className) {
		return getPath(ClassTools.getClassFileFromClass(className));
	}

	/**
	 * Return location (class directory or jar file) of the first class path entry containing the package,
	 * null if it cannot be determined.
	 */
	public static String getPathForPackage(String pkgName) {
		return getPath(ClassTools.getPathFromClass(pkgName));
	}

	/**
	 * Return the class path entry holding a resource given by its relative path.
	 */
	static String getPath(String resource) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ClassLoaderTools.class.getClassLoader();
		}
		URL url = cl.getResource(resource);
		if (url == null) {
			return null;
		}
		try {
			if ("jar".equals(url.getProtocol())) {
				URL jarUrl = ((JarURLConnection) url.openConnection()).getJarFileURL();
				return new File(jarUrl.toURI()).getPath();
			} else if ("file".equals(url.getProtocol())) {
				String path = new File(url.toURI()).getPath();
				// Remove the relative part of the resource from the full path
				int len = path.length() - resource.length();
				return (len > 0) ? path.substring(0, len - 1) : null;
			}
		} catch (java.io.IOException | URISyntaxException e) {
			return null;
		}
		return null;
	}
}
