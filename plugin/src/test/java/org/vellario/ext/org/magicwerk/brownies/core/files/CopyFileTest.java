/*
 * Checks CopyFile on files and directory trees: where copies land, when existing targets may be
 * replaced, how missing sources or parents fail, and how the archive option keeps timestamps. Each
 * test builds its inputs under a JUnit temp directory with the helper methods. It then checks file
 * content read straight from disk.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;

class CopyFileTest {

	@TempDir
	Path tmp;

	/**
	 * Creates missing parent directories so nested paths can be written, and returns the written
	 * path.
	 */
	Path write(String path, String text) throws IOException {
		Path p = tmp.resolve(path);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	String read(String path) throws IOException {
		return Files.readString(tmp.resolve(path));
	}

	FilePath fp(String path) {
		return FilePath.of(tmp.resolve(path).toString());
	}

	@Test
	void copiesFilesAndDirs() throws IOException {
		write("src/a.txt", "A");
		write("src/sub/b.txt", "B");
		Files.createDirectories(tmp.resolve("dst"));

		// setCreateDirs(true) lets missing target parents such as "new/deep" and "tree" be
		// created.
		CopyFile cf = new CopyFile().setCreateDirs(true);
		// The IntoDir methods keep the source name under the target, giving dst/a.txt and
		// dst/src/sub/b.txt. The ToFile and ToDir methods use the target as the new name, giving
		// new/deep/c.txt and tree/copy.
		cf.copyFileIntoDir(tmp.resolve("src/a.txt").toString(), tmp.resolve("dst").toString());
		cf.copyFileToFile(fp("src/a.txt"), fp("new/deep/c.txt"));
		cf.copyDirIntoDir(fp("src"), fp("dst"));
		cf.copyDirToDir(fp("src"), fp("tree/copy"));

		assertEquals("A", read("dst/a.txt"));
		assertEquals("A", read("new/deep/c.txt"));
		assertEquals("B", read("dst/src/sub/b.txt"));
		assertEquals("A", read("tree/copy/a.txt"));
		assertEquals("B", read("tree/copy/sub/b.txt"));
	}

	@Test
	void overwriteRules() throws IOException {
		write("a.txt", "new");
		write("b.txt", "old");
		write("src/x.txt", "X");
		write("dst/x.txt", "old");
		write("dst/stale.txt", "S");

		// By default an existing target file is not replaced: both calls throw, and b.txt keeps
		// "old".
		assertThrows(FilesException.class, () -> new CopyFile().copyFileToFile(fp("a.txt"), fp("b.txt")));
		assertThrows(FilesException.class, () -> new CopyFile().copyDirToDir(fp("src"), fp("dst")));
		assertEquals("old", read("b.txt"));

		new CopyFile().setOverwrite(true).copyFileToFile(fp("a.txt"), fp("b.txt"));
		assertEquals("new", read("b.txt"));
		// overwrite replaces matching files but keeps dst/stale.txt. Only setDeleteDirs removes
		// target entries that the source lacks.
		new CopyFile().setOverwrite(true).copyDirToDir(fp("src"), fp("dst"));
		assertEquals("X", read("dst/x.txt"));
		assertEquals("S", read("dst/stale.txt"));
		new CopyFile().setDeleteDirs(true).copyDirToDir(fp("src"), fp("dst"));
		assertFalse(Files.exists(tmp.resolve("dst/stale.txt")));
	}

	@Test
	void missingSourcesAndParents() throws IOException {
		write("a.txt", "A");
		// A missing source throws. Without createDirs, so does a missing target parent, and no
		// part of "no/parent" is created.
		assertThrows(FilesException.class, () -> new CopyFile().copyFileToFile(fp("none.txt"), fp("b.txt")));
		assertThrows(FilesException.class, () -> new CopyFile().copyDirToDir(fp("none"), fp("d")));
		assertThrows(FilesException.class, () -> new CopyFile().copyFileToFile(fp("a.txt"), fp("no/parent/b.txt")));
		assertThrows(FilesException.class, () -> new CopyFile().copyDirToDir(fp("."), fp("no/parent/d")));
		assertFalse(Files.exists(tmp.resolve("no")));
	}

	@Test
	void archiveKeepsModifiedTime() throws IOException {
		Path a = write("a.txt", "A");
		// A fixed time is set on the source so the archive copy can be checked for an exact match.
		FileTime time = FileTime.fromMillis(1_000_000_000_000L);
		Files.setLastModifiedTime(a, time);
		new CopyFile().setArchive(true).copyFileToFile(fp("a.txt"), fp("b.txt"));
		assertEquals(time, Files.getLastModifiedTime(tmp.resolve("b.txt")));
	}
}
