package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.io.File;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Helpers for class paths and the resources found on them.
 */
public class ClassPathTools {

	/**
	 * Resource on a class path: the class path directory (or jar) and the path of the resource relative to it.
	 */
	public static class ClassPathResource {
		FilePath classPathDir;
		FilePath relativePath;

		/**
		 * Create resource of its full path and its relative path: the class path directory is the full path
		 * without the relative path at its end.
		 */
		public static ClassPathResource ofPaths(FilePath fullPath, FilePath relativePath) {
			ClassPathResource cpr = new ClassPathResource();
			cpr.classPathDir = fullPath.remove(relativePath);
			cpr.relativePath = relativePath;
			return cpr;
		}

		public FilePath getClassPathDir() {
			return classPathDir;
		}

		public FilePath getRelativePath() {
			return relativePath;
		}

		public FilePath getFullPath() {
			return classPathDir.add(relativePath);
		}

		@Override
		public String toString() {
			return getFullPath().toString();
		}
	}

	/**
	 * List of class path resources.
	 */
	public static class ClassPathResources {
		IList<ClassPathResource> resources = GapList.create();

		public IList<ClassPathResource> getResources() {
			return resources;
		}

		/**
		 * Return resource with given relative path, null if there is none.
		 */
		public ClassPathResource getResource(FilePath relativePath) {
			for (ClassPathResource cpr : resources) {
				if (cpr.getRelativePath().equals(relativePath)) {
					return cpr;
				}
			}
			return null;
		}
	}

	/**
	 * Return the entries of a path list separated by the path separator of the platform, e.g. "a:b".
	 * Empty entries are skipped.
	 */
	public static IList<String> getPaths(String pathList) {
		IList<String> paths = GapList.create();
		for (String path : pathList.split(File.pathSeparator)) {
			if (!path.isEmpty()) {
				paths.add(path);
			}
		}
		return paths;
	}
}
