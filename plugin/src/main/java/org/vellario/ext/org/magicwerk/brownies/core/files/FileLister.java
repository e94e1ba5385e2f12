package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Lists the files and directories matching a file set, e.g. "src/**&#47;*.java".
 * In a file set, "*" matches any characters within a path element, "**" any number of directories.
 * Archive files are listed, but not entered unless the constant part of the file set leads into them.
 */
public class FileLister {

	FilePath dir;
	String fileSet;
	Consumer<FileInfo> fileHandler;

	/**
	 * Sets the directory the file set is relative to. If null, the file set is used on its own.
	 */
	public FileLister setDir(String dir) {
		this.dir = (dir != null) ? FilePath.of(dir) : null;
		return this;
	}

	public FileLister setFileSet(String fileSet) {
		this.fileSet = fileSet;
		return this;
	}

	/**
	 * Sets the handler called for each listed entry. The entries of a directory are handled before the
	 * directory itself, so the handler may delete them.
	 */
	public FileLister setFileHandler(Consumer<FileInfo> fileHandler) {
		this.fileHandler = fileHandler;
		return this;
	}

	/**
	 * Returns the entries matching the file set, entries of a directory before the directory.
	 */
	public IList<FileInfo> listFileInfos() {
		FileListerSetHelper helper = new FileListerSetHelper(dir, fileSet);
		IList<FileInfo> infos = GapList.create();
		TFile root = FileTools.getFile(helper.path.getFilePath());
		if (!helper.hasFilters()) {
			if (root.exists()) {
				add(infos, new FileInfo(helper.path, FileAttrs.getFileType(root)));
			}
		} else if (root.isDirectory()) {
			list(infos, helper, helper.path, root);
		}
		return infos;
	}

	void list(IList<FileInfo> infos, FileListerSetHelper helper, FilePath dirPath, TFile dir) {
		TFile[] files = dir.listFiles();
		Arrays.sort(files, Comparator.comparing(TFile::getName));
		for (TFile file : files) {
			FileInfo fi = new FileInfo(dirPath.get(file.getName()), FileAttrs.getFileType(file));
			if (fi.type == FileInfo.FileType.DIRECTORY && helper.enterFilter.test(fi)) {
				list(infos, helper, fi.path, file);
			}
			if (helper.addFilter.test(fi)) {
				add(infos, fi);
			}
		}
	}

	void add(IList<FileInfo> infos, FileInfo fi) {
		infos.add(fi);
		if (fileHandler != null) {
			fileHandler.accept(fi);
		}
	}

	/**
	 * Removes a directory which must be empty, following the rules of the given {@link DeleteFile}.
	 */
	public static class FileListerDelete {
		final DeleteFile deleteFile;
		FilePath dir;

		public FileListerDelete(DeleteFile deleteFile) {
			this.deleteFile = deleteFile;
		}

		public FileListerDelete setDir(FilePath dir) {
			this.dir = dir;
			return this;
		}

		public void delete() {
			deleteFile.deleteFile(FileTools.getFile(dir.getFilePath()));
		}
	}
}
