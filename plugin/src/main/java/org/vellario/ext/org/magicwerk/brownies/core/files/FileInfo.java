package org.vellario.ext.org.magicwerk.brownies.core.files;

/**
 * Entry of a file listing: the path of a file or directory and its type.
 */
public class FileInfo {

	/** Type of a file system entry. */
	public enum FileType {
		ARCHIVE, DIRECTORY, FILE, LINK, OTHER
	}

	final FilePath path;
	final FileType type;

	FileInfo(FilePath path, FileType type) {
		this.path = path;
		this.type = type;
	}

	public FilePath getPath() {
		return path;
	}

	/**
	 * Returns the path with '/' as separator.
	 */
	public String getFilePath() {
		return path.getFilePath();
	}

	public String getName() {
		return path.getName();
	}

	@Override
	public String toString() {
		return path + " (" + type + ")";
	}
}
