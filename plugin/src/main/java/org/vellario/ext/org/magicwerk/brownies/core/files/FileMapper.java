/*
 * Copies or moves a list of source files to targets computed by a FilePathMapper. Sources are held
 * untyped with a converter that turns each into a FilePath. Execute maps all paths at once, then
 * copies each pair with a non-null target and, for a move, deletes the source. A mapper and a
 * source list must be set first.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Map one set of files to another set, e.g. for copying or moving files.
 * Source files can be given as FilePath or as FileInfo.
 */
public class FileMapper {
	static enum Operation {
		COPY, MOVE
	}

	Operation operation;
	FilePathMapper mapper;
	IList<Object> srcFiles;
	/**
	 * Matches the element type of srcFiles; the two setSource methods always set both together.
	 */
	FileTreeTools.FilePathConverter<Object> srcFilesConverter;

	public FileMapper setOperation(Operation operation) {
		this.operation = operation;
		return this;
	}

	public FileMapper setMapper(FilePathMapper mapper) {
		this.mapper = mapper;
		return this;
	}

	public FileMapper setSourceFilePaths(IList<FilePath> srcFiles) {
		this.srcFiles = (IList) srcFiles;
		this.srcFilesConverter = (FileTreeTools.FilePathConverter) FileTreeTools.FilePathIdentityConverter.INSTANCE;
		return this;
	}

	public FileMapper setSourceFileInfos(IList<FileInfo> srcFiles) {
		this.srcFiles = (IList) srcFiles;
		this.srcFilesConverter = (FileTreeTools.FilePathConverter) new FileTreeTools.FilePathFileInfoConverter();
		return this;
	}

	IList<FilePath> getSourcePaths() {
		return srcFiles.mappedList(f -> srcFilesConverter.toFilePath(f));
	}

	public void copy() {
		execute(Operation.COPY);
	}

	public void move() {
		execute(Operation.MOVE);
	}

	/**
	 * Executes the operation set by setOperation.
	 */
	public void execute() {
		execute(operation);
	}

	void execute(Operation op) {
		IList<FilePath> srcPaths = getSourcePaths();
		// Targets are read by index, so they must line up with srcPaths; a null target skips that
		// source.
		IList<FilePath> tgtPaths = mapper.map(srcPaths);

		for (int i = 0; i < srcPaths.size(); i++) {
			FilePath tgtPath = tgtPaths.get(i);
			if (tgtPath != null) {
				FilePath path = srcPaths.get(i);
				new CopyFile().setCreateDirs(true).copyFileToFile(path, tgtPath);
				if (op == Operation.MOVE) {
					// The source is deleted only after its copy call returns.
					new DeleteFile().setFile(path).delete();
				}
			}
		}
	}
}
