package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZonedDateTime;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.de.schlichtherle.truezip.nio.file.TPath;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.RunTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FileException;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;
import org.vellario.ext.org.magicwerk.brownies.core.time.TimeTools;

/**
 * Methods to read various file attributes.
 * Supports Path, TFile and java.io.File.
 */
public class FileAttrs {
	/** Cached file attributes. */
	public static class FileAttr {
		/**
		 * Boxed fields: null means not read. readable, writable and executable stay null when
		 * attributes are read with all=false.
		 */
		FileInfo.FileType type; // file type: archive, directory, file, link, other

		Long fileSize; // file size

		ZonedDateTime modifiedTime; // time of last change
		ZonedDateTime accessTime; // time of last access
		ZonedDateTime creationTime; // time when created

		Boolean readable; // is file/directory readable
		Boolean writable; // is file/directory writable
		Boolean executable; // is file/directory executable

		public FileAttr() {}

		/**
		 * Copies every field. ZonedDateTime and the boxed values are immutable, so sharing them is
		 * harmless.
		 */
		public FileAttr(FileAttr that) {
			this.type = that.type;

			this.fileSize = that.fileSize;

			this.modifiedTime = that.modifiedTime;
			this.accessTime = that.accessTime;
			this.creationTime = that.creationTime;

			this.readable = that.readable;
			this.writable = that.writable;
			this.executable = that.executable;
		}

		public FileInfo.FileType getType() {
			return type;
		}

		public FileAttr setType(FileInfo.FileType type) {
			this.type = type;
			return this;
		}

		public Long getFileSize() {
			return fileSize;
		}

		public FileAttr setFileSize(Long fileSize) {
			this.fileSize = fileSize;
			return this;
		}

		public ZonedDateTime getModifiedTime() {
			return modifiedTime;
		}

		public FileAttr setModifiedTime(ZonedDateTime modifiedTime) {
			this.modifiedTime = modifiedTime;
			return this;
		}

		public ZonedDateTime getAccessTime() {
			return accessTime;
		}

		public FileAttr setAccessTime(ZonedDateTime accessTime) {
			this.accessTime = accessTime;
			return this;
		}

		public ZonedDateTime getCreationTime() {
			return creationTime;
		}

		public FileAttr setCreationTime(ZonedDateTime creationTime) {
			this.creationTime = creationTime;
			return this;
		}

		public Boolean getReadable() {
			return readable;
		}

		public FileAttr setReadable(Boolean readable) {
			this.readable = readable;
			return this;
		}

		public Boolean getWritable() {
			return writable;
		}

		public FileAttr setWritable(Boolean writable) {
			this.writable = writable;
			return this;
		}

		public Boolean getExecutable() {
			return executable;
		}

		public FileAttr setExecutable(Boolean executable) {
			this.executable = executable;
			return this;
		}

		@Override
		public int hashCode() {
			// hashCode and equals cover all eight fields. Two reads of the same file with
			// different all flags therefore differ, because null is compared against a value.
			return ObjectHelper.implHashCode(this, FileAttr::getType, FileAttr::getFileSize, FileAttr::getModifiedTime,
					FileAttr::getAccessTime, FileAttr::getCreationTime,
					FileAttr::getReadable, FileAttr::getWritable, FileAttr::getExecutable);
		}

		@Override
		public boolean equals(Object that) {
			return ObjectHelper.implEquals(this, that, FileAttr::getType, FileAttr::getFileSize, FileAttr::getModifiedTime,
					FileAttr::getAccessTime, FileAttr::getCreationTime,
					FileAttr::getReadable, FileAttr::getWritable, FileAttr::getExecutable);
		}

		@Override
		public String toString() {
			return ObjectHelper.implToString(this,
					ObjectHelper.getter("type", FileAttr::getType),
					ObjectHelper.getter("fileSize", FileAttr::getFileSize),
					ObjectHelper.getter("modifiedTime", FileAttr::getModifiedTime),
					ObjectHelper.getter("accessTime", FileAttr::getAccessTime),
					ObjectHelper.getter("creationTime", FileAttr::getCreationTime),
					ObjectHelper.getter("readable", FileAttr::getReadable),
					ObjectHelper.getter("writable", FileAttr::getWritable),
					ObjectHelper.getter("executable", FileAttr::getExecutable));
		}
	}

	public static BasicFileAttributes readBasicFileAttributes(Path path) {
		try {
			return Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			throw new FileException(FilePath.of(path), FileException.Access.READ, e);
		}
	}

	/**
	 * Read file attributes of native path.
	 * @param path native path
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(Path path) {
		return readFileAttr(path, true);
	}

	/**
	 * Read file attributes of native path.
	 * @param path native path
	 * @param all read all attributes if true (expensive)
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(Path path, boolean all) {
		BasicFileAttributes attrs = readBasicFileAttributes(path);
		return readFileAttr(path, attrs, all);
	}

	/**
	 * Read file attributes of native path from basic file attributes.
	 * @param path native path
	 * @param attrs basic file attributes (these are required and not very expensive to read)
	 * @param all read all attributes if true (expensive)
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(Path path, BasicFileAttributes attrs, boolean all) {
		FileAttr attr = new FileAttr();
		// A Path never yields ARCHIVE here. Only the TFile variant can report archives.
		attr.type = getFileType(attrs);
		setFileAttr(attr, path, attrs, all);
		return attr;
	}

	/**
	 * Read file attributes of native path.
	 * @param attr file attributes
	 * @param path native path
	 * @param attrs basic file attributes (these are required and not very expensive to read)
	 * @param all read all attributes if true (expensive)
	 */
	static void setFileAttr(FileAttr attr, Path path, BasicFileAttributes attrs, boolean all) {
		attr.fileSize = RunTools.callIf(() -> getFileSize(attrs));

		attr.modifiedTime = RunTools.callIf(() -> getModifiedTime(attrs));
		attr.accessTime = RunTools.callIf(() -> getAccessTime(attrs));
		attr.creationTime = RunTools.callIf(() -> getCreationTime(attrs));

		// Each permission check queries the file system separately, so these are only read when
		// all is set.
		if (all) {
			attr.readable = RunTools.callIf(() -> isReadable(path));
			attr.writable = RunTools.callIf(() -> isWritable(path));
			attr.executable = RunTools.callIf(() -> isExecutable(path));
		}
	}

	/**
	 * Read file attributes of TFile.
	 * @param file file
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(TFile file) {
		return readFileAttr(file, true);
	}

	/**
	 * Read file attributes of TFile.
	 * @param file file
	 * @param all read all attributes if true (expensive)
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(TFile file, boolean all) {
		// Attributes are read through java.nio.file.Files using a TPath for the file
		TPath path = new TPath(file);
		FileAttr attr = new FileAttr();
		// The type comes from the TFile so that archives report ARCHIVE. Size and times come from
		// the basic attributes.
		attr.type = getFileType(file);
		BasicFileAttributes attrs = readBasicFileAttributes(path);
		setFileAttr(attr, path, attrs, all);
		return attr;
	}

	/**
	 * Read file attributes of java.io.File.
	 * @param file file
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(File file) {
		return readFileAttr(file, true);
	}

	/**
	 * Read file attributes of java.io.File.
	 * @param file file
	 * @param all read all attributes if true (expensive)
	 * @return file attributes
	 */
	public static FileAttr readFileAttr(File file, boolean all) {
		Path path = file.toPath();
		return readFileAttr(path, all);
	}

	public static FileInfo.FileType getFileType(BasicFileAttributes attrs) {
		// Files.readAttributes in readBasicFileAttributes follows links, so a link reports its
		// target's type. LINK only arises from attributes read with NOFOLLOW_LINKS.
		if (attrs.isRegularFile()) {
			return FileInfo.FileType.FILE;
		} else if (attrs.isDirectory()) {
			return FileInfo.FileType.DIRECTORY;
		} else if (attrs.isSymbolicLink()) {
			return FileInfo.FileType.LINK;
		} else if (attrs.isOther()) {
			return FileInfo.FileType.OTHER;
		} else {
			// Thrown if the attributes report none of the four kinds.
			throw new AssertionError();
		}
	}

	public static ZonedDateTime getModifiedTime(BasicFileAttributes attrs) {
		// toMillis() truncates to millisecond precision. For example, 1.0000009 s becomes 1000 ms.
		return TimeTools.toZonedDateTime(attrs.lastModifiedTime().toMillis());
	}

	public static ZonedDateTime getCreationTime(BasicFileAttributes attrs) {
		return TimeTools.toZonedDateTime(attrs.creationTime().toMillis());
	}

	public static ZonedDateTime getAccessTime(BasicFileAttributes attrs) {
		return TimeTools.toZonedDateTime(attrs.lastAccessTime().toMillis());
	}

	public static long getFileSize(BasicFileAttributes attrs) {
		// Only regular files have a size. Directories, links and other entries report 0.
		if (attrs.isRegularFile()) {
			return attrs.size();
		} else {
			return 0L;
		}
	}

	public static boolean isReadable(Path path) {
		return Files.isReadable(path);
	}

	public static boolean isWritable(Path path) {
		return Files.isWritable(path);
	}

	public static boolean isExecutable(Path path) {
		return Files.isExecutable(path);
	}

	/**
	 * Get file type of file.
	 * Archive files are reported as ARCHIVE, not as DIRECTORY.
	 * @param file file
	 * @return file type (can be null)
	 */
	public static FileInfo.FileType getFileType(TFile file) {
		// Archive is checked before directory because TFile reports an archive as a directory too.
		// Returns null for a missing path.
		if (file.isArchive()) {
			return FileInfo.FileType.ARCHIVE;
		} else if (file.isDirectory()) {
			return FileInfo.FileType.DIRECTORY;
		} else if (file.isFile()) {
			return FileInfo.FileType.FILE;
		} else {
			if (file.exists()) {
				return FileInfo.FileType.OTHER;
			} else {
				return null;
			}
		}
	}

	/**
	 * Get file type of file.
	 * @param file file
	 * @return file type (can be null)
	 */
	public static FileInfo.FileType getFileType(File file) {
		// java.io.File has no notion of archives, so an archive file is reported as FILE.
		if (file.isDirectory()) {
			return FileInfo.FileType.DIRECTORY;
		} else if (file.isFile()) {
			return FileInfo.FileType.FILE;
		} else {
			if (file.exists()) {
				return FileInfo.FileType.OTHER;
			} else {
				return null;
			}
		}
	}

	/**
	 * Get time of last modification for a file.
	 * @param file file
	 * @return time of last modification
	 */
	public static ZonedDateTime getModifiedTime(File file) {
		long time = file.lastModified();
		// File.lastModified() returns 0 for a missing file or an I/O error, so 0 is treated as
		// unreadable. A file truly stamped at epoch 0 also throws.
		if (time == 0) {
			throw new FilesException("Cannot read state of " + file.getPath());
		}
		return TimeTools.toZonedDateTime(time);
	}

	/**
	 * Get file size of a file.
	 * @param file file
	 * @return file size
	 */
	public static long getFileSize(File file) {
		// A missing or special path throws here instead of yielding the 0 that File.length() would
		// return.
		if (file.isFile()) {
			return file.length();
		} else if (file.isDirectory()) {
			return 0;
		} else {
			throw new FilesException("Cannot read state of " + file.getPath());
		}
	}

	/**
	 * Check if file is readable.
	 * @param file file
	 * @return true if readable
	 */
	public static boolean isReadable(File file) {
		return file.canRead();
	}

	/**
	 * Check if file is writable.
	 * @param file file
	 * @return true if writable
	 */
	public static boolean isWritable(File file) {
		return file.canWrite();
	}

	/**
	 * Check if file is executable.
	 * @param file file
	 * @return true if executable
	 */
	public static boolean isExecutable(File file) {
		return file.canExecute();
	}

}
