package org.vellario.ext.org.magicwerk.brownies.core.files;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Maps paths within a source directory to the same relative paths within a target directory.
 * Paths outside the source directory are mapped to null.
 */
public class FilePathMapper {

	final FilePath srcDir;
	final FilePath tgtDir;

	public FilePathMapper(FilePath srcDir, FilePath tgtDir) {
		this.srcDir = srcDir;
		this.tgtDir = tgtDir;
	}

	/**
	 * Returns the target paths, in the order of the source paths.
	 */
	public IList<FilePath> map(IList<FilePath> srcPaths) {
		return srcPaths.mappedList(this::mapPath);
	}

	FilePath mapPath(FilePath srcPath) {
		String src = srcPath.getFilePath();
		String dir = srcDir.getFilePath();
		if (dir.equals(".") ? src.startsWith("/") : !src.startsWith(dir + "/")) {
			return null;
		}
		return tgtDir.add(srcDir.relativize(srcPath));
	}
}
