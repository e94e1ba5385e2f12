/*
 * Checks FileMapper copying and moving files whose paths a FilePathMapper moves from one directory
 * to another. It also checks FileTools file sets that select files by glob patterns. Helpers
 * create files under a JUnit temporary directory and list matches relative to a directory, so
 * expectations are short relative paths.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

class FileMapperTest {

	@TempDir
	Path tmp;

	/**
	 * Each file holds its own relative path as text, so a copy's content shows which source it
	 * came from.
	 */
	void write(String... paths) throws IOException {
		for (String path : paths) {
			Path p = tmp.resolve(path);
			Files.createDirectories(p.getParent());
			Files.writeString(p, path);
		}
	}

	boolean exists(String path) {
		return Files.exists(tmp.resolve(path));
	}

	FilePath fp(String path) {
		return FilePath.of(tmp.resolve(path).toString());
	}

	IList<String> list(String dir, String fileSet) {
		String base = (dir != null) ? tmp.resolve(dir).toString() : null;
		// The prefix is built from FilePath's form of the directory so that its length matches the
		// start of each getFilePath result; for dir "d", "<tmp>/d/e/f.txt" becomes "e/f.txt". With
		// a null dir the prefix is empty and full paths are kept.
		String prefix = (dir != null) ? FilePath.of(base).getFilePath() + "/" : "";
		return FileTools.listFiles().setDir(base).setFileSet(fileSet).listFileInfos()
				.mappedList(fi -> fi.getFilePath().substring(prefix.length()));
	}

	@Test
	void copiesAndMovesMappedFiles() throws IOException {
		write("src/a.txt", "src/b/c.txt", "src/b/d.log");
		IList<FileInfo> txtFiles = FileTools.listFiles().setDir(tmp.resolve("src").toString()).setFileSet("**/*.txt").listFileInfos();
		FilePathMapper toCopy = new FilePathMapper(fp("src"), fp("copy"));

		// Only the listed txt files are copied, so d.log has no copy even though it lies under
		// src.
		new FileMapper().setMapper(toCopy).setSourceFileInfos(txtFiles).copy();
		assertEquals("src/b/c.txt", Files.readString(tmp.resolve("copy/b/c.txt")));
		assertTrue(exists("copy/a.txt"));
		assertFalse(exists("copy/b/d.log"));

		// The mapper is based on src/b, and the asserts show that src/a.txt, outside that
		// directory, is left in place while c.txt is moved.
		new FileMapper().setMapper(new FilePathMapper(fp("src/b"), fp("moved"))).setOperation(FileMapper.Operation.MOVE)
				.setSourceFilePaths(GapList.create(fp("src/a.txt"), fp("src/b/c.txt"))).execute();
		assertTrue(exists("moved/c.txt"));
		assertFalse(exists("src/b/c.txt"));
		assertTrue(exists("src/a.txt"));
	}

	@Test
	void fileSetsSelectEntries() throws IOException {
		write("a.txt", "b.log", "d/c.txt", "d/e/f.txt", "d/e/g.log", "x/y/h.txt", "ab.txt");

		assertEquals(GapList.create("a.txt", "ab.txt"), list(".", "*.txt"));
		assertEquals(GapList.create("a.txt", "ab.txt", "d/c.txt", "d/e/f.txt", "x/y/h.txt"), list(".", "**/*.txt"));
		assertEquals(GapList.create("d/e/f.txt", "d/e/g.log"), list(".", "d/*/*"));
		// "{e|y}" matches either name as the middle directory.
		assertEquals(GapList.create("d/e/f.txt", "x/y/h.txt"), list(".", "*/{e|y}/*.txt"));
		assertEquals(GapList.create("e/f.txt"), list("d", "e/f.txt"));
		// A file set that matches nothing gives an empty list, not an error.
		assertEquals(GapList.create(), list("d", "none.txt"));
		// Without a dir the file set holds an absolute pattern and full paths come back; dropping
		// tmp plus one separator turns "<tmp>/d/c.txt" into "d/c.txt".
		assertEquals(GapList.create("d/c.txt"), list(null, tmp.resolve("d").toString() + "/*.txt").mappedList(s -> s.substring(tmp.toString().length() + 1)));
		// An unclosed brace in the pattern is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> list(".", "{a*.txt"));
	}
}
