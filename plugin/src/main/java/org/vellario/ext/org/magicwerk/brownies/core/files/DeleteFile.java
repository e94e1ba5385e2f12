package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FileException;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Deletes files and directories.
 */
public class DeleteFile {
	/**
	 * Counters for entries passed to delete(). join() adds another instance's counts to this one,
	 * e.g. to sum several runs.
	 */
	public static class Stats {
		int numDirsDeleted;
		int numFilesDeleted;
		long sizeFilesDeleted;

		public void join(Stats that) {
			this.numDirsDeleted += that.numDirsDeleted;
			this.numFilesDeleted += that.numFilesDeleted;
			this.sizeFilesDeleted += that.sizeFilesDeleted;
		}

		@Override
		public String toString() {
			return "Stats [numDirsDeleted=" + numDirsDeleted + ", numFilesDeleted=" + numFilesDeleted
					+ ", sizeFilesDeleted=" + ByteUnit.format(sizeFilesDeleted) + "]";
		}
	}

	static final Logger LOG = LoggerFactory.getLogger(DeleteFile.class);

	String fileSet; // optional file set
	String dir; // optional root directory
	String file; // optional file within this directory
	boolean dryRun;	// simulate operation, do not alter files
	boolean collectStats; // collect stats for this operation
	boolean recursive; // delete directory recursively
	boolean deleteRoot = true; // delete directory (only used by deleteDirs())
	boolean mustExist; // file must exist: used for deleting directory as well as file
	boolean mustDelete = true; // file must be deleted (if it was not deleted already)
	boolean deleteReadOnly = true; // allow for deleting read-only files
	Stats stats;

	public DeleteFile setFile(FilePath file) {
		this.file = file.getFilePath();
		return this;
	}

	public DeleteFile setDir(FilePath dir) {
		this.dir = dir.getFilePath();
		return this;
	}

	public DeleteFile setFileSet(String fileSet) {
		this.fileSet = fileSet;
		return this;
	}

	public DeleteFile setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	public DeleteFile setMustExist(boolean mustExist) {
		this.mustExist = mustExist;
		return this;
	}

	/**
	 * When deleting directory, delete directory itself as well.
	 *
	 * @param deleteRoot delete directory
	 */
	public DeleteFile setDeleteRoot(boolean deleteRoot) {
		this.deleteRoot = deleteRoot;
		return this;
	}

	/**
	 * Simulate operation, do not alter any files.
	 *
	 * @param dryRun simulate operation
	 */
	public DeleteFile setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
		return this;
	}

	public DeleteFile setCollectStats(boolean collectStats) {
		this.collectStats = collectStats;
		return this;
	}

	public Stats getStats() {
		return stats;
	}

	public void delete() {
		CheckTools.check(file != null || dir != null || fileSet != null, "At least one of dir, file, fileSet must be set");

		if (collectStats) {
			this.stats = new Stats();
		}

		// fileSet takes precedence over file, and file over dir. dir is still used as the listing
		// root for a fileSet and as the parent path for file.
		if (fileSet != null) {
			deleteFileSet();
		} else if (file != null) {
			deleteFile();
		} else if (dir != null) {
			deleteDir();
		} else {
			assert false;
		}
	}

	void deleteFileSet() {
		LOG.info("delete fileSet={} dryRun={}", fileSet, dryRun);
		// Each listed file goes through delete(), so dryRun and stats apply to file sets as well.
		Consumer<FileInfo> deleteFile = fi -> {
			TFile file = FileTools.newTFile(fi.getFilePath());
			delete(file);
		};
		FileTools.listFiles().setDir(this.dir).setFileSet(this.fileSet).setFileHandler(deleteFile).listFileInfos();
	}

	void deleteDir() {
		LOG.info("delete dir={} dryRun={}", dir, dryRun);
		if (this.recursive) {
			deleteDirs(dir, mustExist);
		} else {
			deleteDir(dir, mustExist);
		}
	}

	void deleteFile() {
		String path = PathTools.getPath(dir, this.file);
		LOG.info("delete file={} dryRun={}", path, dryRun);
		deleteFile(path, mustExist);
	}

	/**
	 * Delete files in given directory recursively.
	 */
	void deleteDirs(String dirPath, boolean mustExist) {
		TFile dir = FileTools.getNonArchiveFile(dirPath);
		// Without mustExist a missing path is silently skipped.
		if (!mustExist && !dir.exists()) {
			return;
		}
		if (!dir.exists()) {
			throw new FileException(dirPath, FileException.Access.DELETE, FileException.Error.FILE_DOES_NOT_EXIST, null);
		}

		if (dir.isFile()) {
			delete(dir);
		} else {
			// Use delete method to make sure we also remove files in TAR files
			doDeleteDirRecursive(dir, deleteRoot);
		}
	}

	/**
	 * Delete files in given directory recursively.
	 */
	void doDeleteDirRecursive(TFile dir, boolean deleteDir) {
		TFile[] dirFiles = dir.listFiles();
		assert dirFiles != null;
		for (int i = 0; i < dirFiles.length; i++) {
			TFile file = dirFiles[i];
			// Archives are tested before isFile() because TrueZIP reports an archive as a
			// directory. toNonArchiveFile() makes the archive get removed as one plain file
			// instead of being entered.
			if (file.isArchive()) {
				TFile archive = file.toNonArchiveFile();
				delete(archive);
			} else if (file.isFile()) {
				delete(file);
			} else {
				// Nested directories are always removed. Only the top-level directory follows
				// deleteDir.
				doDeleteDirRecursive(file, true);
			}
		}
		// The directory is deleted last, after all its children have been removed.
		if (deleteDir) {
			LOG.debug("Deleting directory {}", dir);
			delete(dir);
		}
	}

	/**
	 * Delete given directory (non recursive).
	 */
	void deleteDir(String dirPath, boolean mustExist) {
		TFile dir = FileTools.getFile(dirPath);
		if (!mustExist && !dir.exists()) {
			return;
		}

		// getFile() is used here, not getNonArchiveFile(), so a path naming an archive counts as a
		// directory.
		if (dir.isDirectory()) {
			delete(dir);
		} else {
			// Only check mustDelete if deletion actually wants to take place
			if (mustDelete) {
				// Reached when the path exists but is no directory, or is missing while mustExist
				// is set.
				throw new FileException(dirPath, FileException.Access.DELETE, FileException.Error.FILE_DOES_NOT_EXIST, null);
			}
		}
	}

	/**
	 * Delete given file (no wildcards allowed).
	 * @param filePath file path
	 * @param mustExist flag if file must exist
	 */
	void deleteFile(String filePath, boolean mustExist) {
		TFile file = FileTools.getNonArchiveFile(filePath);
		if (!mustExist && !file.exists()) {
			return;
		}

		if (file.isFile()) {
			delete(file);
		} else {
			// Only check mustDelete if deletion actually wants to take place
			if (mustDelete) {
				throw new FileException(filePath, FileException.Access.DELETE, FileException.Error.FILE_DOES_NOT_EXIST, null);
			}
		}
	}

	void delete(TFile entry) {
		// Attributes are read before removal, since they cannot be read once the entry is gone.
		if (collectStats) {
			collectStats(entry);
		}
		doDelete(entry);
	}

	void collectStats(TFile entry) {
		FileAttrs.FileAttr attr = FileAttrs.readFileAttr(entry, false);
		FileInfo.FileType type = attr.getType();
		if (type == FileInfo.FileType.FILE) {
			this.stats.numFilesDeleted++;
			this.stats.sizeFilesDeleted += attr.getFileSize();
		} else if (type == FileInfo.FileType.DIRECTORY) {
			this.stats.numDirsDeleted++;
		}
	}

	void doDelete(TFile file) {
		LOG.debug("doDelete {}", file);
		// A dry run still walks the tree and counts stats. Only the removal itself is skipped.
		if (dryRun) {
			return;
		}
		if (file.isDirectory()) {
			deleteDir(file);
		} else {
			deleteFile(file);
		}
	}

	void deleteFile(TFile file) {
		try {
			// Check file is writable if read-only files must not be deleted
			if (!deleteReadOnly) {
				if (!file.canWrite()) {
					throw new FileException(file.toString(), FileException.Access.DELETE, FileException.Error.NOT_ACCESSIBLE, null);
				}
			}
			// An IOException from rm() is rethrown as FileException with DELETE access.
			file.rm();
		} catch (IOException e) {
			throw new FileException(file.toString(), FileException.Access.DELETE, e);
		}
	}

	void deleteDir(File dir) {
		FilePath path = FilePath.of(dir.getPath());
		new FileLister.FileListerDelete(this).setDir(path).delete();
	}
}
