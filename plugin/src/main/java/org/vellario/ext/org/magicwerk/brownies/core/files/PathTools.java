package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;

/**
 * Operations on paths given as strings. Both '/' and '\' separate path elements.
 */
public class PathTools {

	/**
	 * Returns the last element of the path, e.g. "c.txt" for "a/b/c.txt".
	 */
	public static String getName(String path) {
		int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(pos + 1);
	}

	/**
	 * Returns the path of file within dir. If dir is null or empty, file is returned.
	 */
	public static String getPath(String dir, String file) {
		if (dir == null || dir.isEmpty()) {
			return file;
		}
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir + file;
		}
		return dir + "/" + file;
	}

	/**
	 * Returns the path with the separators of the platform.
	 */
	public static String getPlatformPath(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
