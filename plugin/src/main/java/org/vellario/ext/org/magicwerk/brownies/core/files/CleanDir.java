package org.vellario.ext.org.magicwerk.brownies.core.files;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;

/**
 * Create or clean directory.
 * Directory may be in a archive file (ZIP, TAR etc).
 */
public class CleanDir {
	String dir;
	boolean mustExist = false;	// directory must already exist, otherwise it is created
	boolean createDirs = true; // allow for creating of multiple directories
	boolean recreate;	// remove any contents in case directory exists

	public String getDir() {
		return this.dir;
	}

	public CleanDir setDir(FilePath dir) {
		this.dir = dir.getFilePath();
		return this;
	}

	public CleanDir setDir(String dir) {
		this.dir = dir;
		return this;
	}

	public boolean isMustExist() {
		return mustExist;
	}

	public CleanDir setMustExist(boolean mustExist) {
		this.mustExist = mustExist;
		return this;
	}

	public boolean isCreateDirs() {
		return createDirs;
	}

	public CleanDir setCreateDirs(boolean createDirs) {
		this.createDirs = createDirs;
		return this;
	}

	public boolean isRecreate() {
		return recreate;
	}

	public CleanDir setRecreate(boolean recreate) {
		this.recreate = recreate;
		return this;
	}

	/**
	 * Create directory if it does not exist.
	 * If recreate is set, the contents of an existing directory are deleted first.
	 */
	public void create() {
		doCreate();
	}

	/**
	 * Delete contents of directory.
	 * If directory was created it is not deleted.
	 */
	public void clean() {
		// doCreate() returns true only when it has just created the directory, so there is nothing
		// to delete then.
		if (!doCreate()) {
			doDelete(false);
		}
	}

	void doDelete(boolean deleteRoot) {
		new DeleteFile().setDir(FilePath.of(dir)).setRecursive(true).setDeleteRoot(deleteRoot).delete();
	}

	boolean doCreate() {
		TFile d = FileTools.getFile(dir);
		// An existing directory, or an archive file treated as a directory, is kept unless
		// recreate is set. Returning false tells clean() that the contents still have to be
		// removed.
		if ((d.isArchive() || d.isDirectory()) && !this.recreate) {
			// ok
			return false;
		} else {
			if (this.mustExist && !d.isArchive() && !d.isDirectory()) {
				throw new FilesException("Directory '" + dir + "' does not exist");
			}

			// recreate or create missing directory
			if (this.recreate) {
				doDelete(true);
			}

			// createDirs also creates missing parent directories. Otherwise only the last path
			// element is created.
			if (this.createDirs) {
				FileTools.createDirs(dir);
			} else {
				FileTools.createDir(dir);
			}

			return true;
		}
	}

}
