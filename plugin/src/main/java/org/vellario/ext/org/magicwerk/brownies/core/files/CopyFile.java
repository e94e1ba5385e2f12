/*
 * Copies single files and whole directory trees through TrueZIP. The fluent setters return the
 * same instance, so they chain ahead of a copy method. File copies resolve both ends with
 * FileTools.getNonArchiveFile, check the source and the destination policy, and then hand off to
 * copyFile. Directory copies prepare the destination directory, then walk the source tree with
 * copyDirRecursive, which calls copyFile for each file with overwrite checking on. The flags are
 * plain instance state read on every copy, so an instance applies the same policy to each call
 * until a setter changes it.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.IOException;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.de.schlichtherle.truezip.file.TFileInputStream;
import org.vellario.ext.de.schlichtherle.truezip.file.TFileOutputStream;
import org.vellario.ext.de.schlichtherle.truezip.file.TVFS;
import org.vellario.ext.org.magicwerk.brownies.core.StreamTools;
import org.vellario.ext.org.magicwerk.brownies.core.context.ProgressMonitor;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Utility class providing support for copying files and directories.<br>
 * The default configuration copies files only if the destination file does not exist.
 * Files existing within a destination directory for a directory copy are simply merged
 * into the destination directory if they do not clash with existing files.
 */
public class CopyFile {

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * When false, a destination file that already exists makes the copy fail with FilesException,
	 * both for single files and for files met during a directory walk.
	 */
	boolean overwrite;
	/**
	 * When true, copyFile sets each destination file's last-modified time to that of its source
	 * after copying.
	 */
	boolean archive;
	/**
	 * When true, missing parent directories are created: those of the destination file in
	 * copyFileToFile, and those of the destination directory in copyDirToDir(FilePath, FilePath).
	 */
	boolean createDirs;
	/**
	 * When true, copyDirToDir(FilePath, FilePath) fails if the destination directory already
	 * exists; this is tested before deleteDirs.
	 */
	boolean mustCreate;
	/**
	 * When true, an existing destination directory is deleted with its content and recreated
	 * empty, so the copy replaces it instead of merging into it.
	 */
	boolean deleteDirs;
	ProgressMonitor monitor;

	public CopyFile setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
		return this;
	}

	public CopyFile setArchive(boolean archive) {
		this.archive = archive;
		return this;
	}

	public CopyFile setCreateDirs(boolean createDirs) {
		this.createDirs = createDirs;
		return this;
	}

	public CopyFile setDeleteDirs(boolean deleteDirs) {
		this.deleteDirs = deleteDirs;
		return this;
	}

	public CopyFile setMonitor(ProgressMonitor monitor) {
		this.monitor = monitor;
		return this;
	}

	//---------------------------------------------------------------------------
	// File copy
	//---------------------------------------------------------------------------
	
	public void copyFileIntoDir(String srcPath, String dstDir) {
		// The destination is the directory plus the source's last name element, e.g. srcPath
		// "a/b/x.txt" with dstDir "out" gives "out/x.txt".
		String dstPath = FilePath.of(dstDir, PathTools.getName(srcPath)).getPath();
		copyFileToFile(srcPath, dstPath);
	}
	
	public void copyFileIntoDir(FilePath srcPath, FilePath dstDir) {
		FilePath dstPath = dstDir.get(srcPath.getName());
		copyFileToFile(srcPath, dstPath);
	}
	
	public void copyFileToFile(String srcPath, String dstPath) {
		copyFileToFile(FilePath.of(srcPath), FilePath.of(dstPath));
	}
	
	public void copyFileToFile(FilePath srcPath, FilePath dstPath) {
		LOG.info("copyFileToFile {} {}, overwrite={}, archive={}", srcPath, dstPath, overwrite, archive);
		TFile srcFile = FileTools.getNonArchiveFile(srcPath);
		// Only a regular file is accepted; a directory or a missing path fails here.
		if (srcFile.isFile()) {
			// OK
		} else {
			throw new FilesException("File does not exist: " + srcPath);
		}
		
		TFile dstFile = FileTools.getNonArchiveFile(dstPath);
		// An existing destination is rejected here unless overwrite is set, which is why copyFile
		// below is called with checkOverwrite false.
		if (dstFile.isFile()) {
			if (!overwrite) {
				throw new FilesException("Cannot overwrite " + dstFile);
			}
		} else {
			// Create missing parent directories of the destination file
			if (createDirs) {
				FilePath dstDir = dstPath.getParent();
				if (!FileTools.isDir(dstDir)) {
					FileTools.createDirs(dstDir, false);
				}
			}
		}
		
		copyFile(srcFile, dstFile, false);
	}

	//---------------------------------------------------------------------------
	// Directory copy from source to destination directory
	//---------------------------------------------------------------------------

	public void copyDirIntoDir(FilePath srcPath, FilePath dstDir) {
		// The target is dstDir plus the source directory's name, e.g. "src/lib" copied into "out"
		// ends up in "out/lib".
		FilePath dstPath = dstDir.get(srcPath.getName());
		copyDirToDir(srcPath, dstPath);
	}

	public void copyDirToDir(FilePath srcPath, FilePath dstPath) {
		TFile srcDir = FileTools.getNonArchiveFile(srcPath);
		if (srcDir.isDirectory()) {
			// OK
		} else {
			throw new FilesException("Directory does not exist: " + srcPath);
		}

		TFile dstDir = FileTools.getNonArchiveFile(dstPath);
		// By default an existing destination is merged into: its own files stay, and only files
		// that clash with copied ones raise errors unless overwrite is set.
		if (dstDir.isDirectory()) {
			if (mustCreate) {
				throw new FilesException("Directory already exists: " + dstPath);
			} else if (deleteDirs) {
				// Destination dir exists, nevertheless clear it
				FileTools.deleteDirs(dstDir.getPath());
				FileTools.createDir(dstDir.getPath());
			}
		} else {
			// Create missing destination directory, including parents if createDirs is set
			if (createDirs) {
				FileTools.createDirs(dstDir.getPath(), false);
			} else {
				FileTools.createDir(dstDir.getPath(), false);
			}
		}

		// A clash with an existing file stops the walk at that entry and leaves the entries copied
		// before it in place.
		copyDirRecursive(srcDir, dstDir);
	}

	//---------------------------------------------------------------------------
	// Helper methods
	//---------------------------------------------------------------------------

	void copyFile(TFile srcFile, TFile dstFile, boolean checkOverwrite) throws FilesException {
		LOG.debug("copyFile {}, {}", srcFile, dstFile);
		// checkOverwrite lets a caller that has already tested the destination skip this test;
		// copyDirRecursive passes true because it has not tested it.
		if (checkOverwrite && !overwrite && dstFile.isFile()) {
			throw new FilesException("Cannot overwrite " + dstFile);
		}
		
		boolean useTrueZip = true;
		if (useTrueZip) {
			doCopyFileTrueZip(srcFile, dstFile);
		} else {
			doCopyFile(srcFile, dstFile);
		}
		
		// Keep last modified time of source file
		if (archive) {
			dstFile.setLastModified(srcFile.lastModified());
		}
	}

	void doCopyFile(TFile srcFile, TFile dstFile) {
		TFileInputStream srcStream = null;
		TFileOutputStream dstStream = null;
		try {
			long counter = 0;
			srcStream = new TFileInputStream(srcFile);
			long size = srcFile.length();
			
			dstStream = new TFileOutputStream(dstFile);

			byte[] buffer = new byte[8192];
			if (monitor != null) {
				monitor.setUnit("bytes").setStepsTotal(size).start();
			}

			while (true) {
				int bytesRead = srcStream.read(buffer);
				if (bytesRead == -1) {
					break;
				}
				dstStream.write(buffer, 0, bytesRead);
				if (monitor != null) {
					counter += bytesRead;
					monitor.update(counter);
				}
			}
		} catch (IOException ex) {
			throw new FilesException("Cannot copy '" + srcFile.getPath() + "' to '" + dstFile.getPath() + "'", ex);
		} finally {
			StreamTools.close(srcStream);
			StreamTools.close(dstStream);
		}
	}

	void doCopyFileTrueZip(TFile srcFile, TFile dstFile) {
		try {
			// Both paths are unmounted from TrueZIP's virtual file system first, so pending
			// archive changes are written out before the raw copy.
			TVFS.umount(srcFile);
			TVFS.umount(dstFile);
			// toNonArchiveFile makes TrueZIP treat an archive file as plain bytes, and cp_rp is
			// TrueZIP's recursive copy that preserves attributes.
			srcFile.toNonArchiveFile().cp_rp(dstFile.toNonArchiveFile());
		} catch (IOException ex) {
			// I/O failures are wrapped in FilesException, naming both paths.
			throw new FilesException("Cannot copy '" + srcFile.getPath() + "' to '" + dstFile.getPath() + "'", ex);
		}
	}
	
	public void copyDirIntoDir2(FilePath srcPath, FilePath dstPath) {
		doCopyDirIntoDir(srcPath.getPath(), dstPath.getPath());
	}
	
	/**
	 * Both the source and the containing destination directory must already exist; the method
	 * copies into a subdirectory of dstPath named after the source.
	 */
	public void doCopyDirIntoDir(String srcPath, String dstPath) {
		TFile srcDir = FileTools.getFile(srcPath);
		if (srcDir.isDirectory()) {
			// OK
		} else {
			throw new FilesException("Directory does not exist: " + srcPath);
		}

		TFile dstDir = FileTools.getFile(dstPath);
		if (dstDir.isDirectory()) {
			// OK
		} else {
			throw new FilesException("Directory does not exist: " + dstPath);
		}

		dstDir = new TFile(dstDir, srcDir.getName());
		if (dstDir.isDirectory()) {
			// An existing target subdirectory is allowed only when overwrite is set, and it is
			// removed first when deleteDirs is also set.
			if (!overwrite) {
				throw new FilesException("Cannot overwrite existing directory " + dstDir.getPath());
			} else if (deleteDirs) {
				FileTools.deleteDirs(dstDir.getPath());
			}
		}

		FileTools.createDir(dstDir.getPath());

		copyDirRecursive(srcDir, dstDir);
	}

	/**
	 * Paths are wrapped directly in new TFile instead of going through FileTools, and a missing
	 * destination is created only when mayCreate is set; otherwise it fails.
	 */
	public void copyDirToDir(String srcPath, String dstPath, boolean mayCreate) throws FilesException {
		TFile srcDir = new TFile(srcPath);
		if (srcDir.isDirectory()) {
			// OK
		} else {
			throw new FilesException("Directory does not exist: " + srcPath);
		}

		TFile dstDir = new TFile(dstPath);
		if (dstDir.isDirectory()) {
			// OK
		} else if (mayCreate) {
			FileTools.createDir(dstPath);
			dstDir = new TFile(dstPath);
		} else {
			throw new FilesException("Directory does not exist: " + dstPath);
		}

		copyDirRecursive(srcDir, dstDir);
	}

	void copyDirRecursive(TFile srcDir, TFile dstDir) {
		// Each listed entry is turned into a non-archive file, so an archive inside the tree is
		// copied as a single file instead of being descended into.
		TFile[] dirFiles = srcDir.listFiles();
		assert dirFiles != null;
		for (int i = 0; i < dirFiles.length; i++) {
			TFile srcFile = dirFiles[i].toNonArchiveFile();
			TFile dstFile = new TFile(dstDir, srcFile.getName());
			// The destination directory is created before recursing, so the files of the nested
			// level are written into it.
			if (srcFile.isDirectory()) {
				FileTools.createDir(dstFile, false);
				copyDirRecursive(srcFile, dstFile);
			} else {
				// With checkOverwrite true, a clash with an existing destination file is rejected
				// unless overwrite is set.
				copyFile(srcFile, dstFile, true);
			}
		}
	}
}
