/*
 * Checks CleanDir, which creates, recreates or empties a directory, both on the plain file system
 * and inside a zip file that appears as a path segment. Each test works under a JUnit temp
 * directory. The helper methods resolve names against it and read zip entries back with
 * java.util.zip to check the archive's content directly.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.de.schlichtherle.truezip.file.TVFS;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;

class CleanDirTest {

	@TempDir
	Path tmp;

	String path(String path) {
		return tmp.resolve(path).toString();
	}

	/**
	 * TVFS.umount commits archive changes held by the virtual file system, so ZipFile sees the
	 * current entries. The TreeSet sorts the names for comparison.
	 */
	Set<String> zipEntries(String zip) throws IOException {
		TVFS.umount();
		try (ZipFile zf = new ZipFile(path(zip))) {
			Set<String> names = new TreeSet<>();
			zf.stream().forEach(e -> names.add(e.getName()));
			return names;
		}
	}

	@Test
	void createsRecreatesAndCleansDirs() throws IOException {
		// Missing parents, here "a", are created by default.
		new CleanDir().setDir(path("a/b")).create();
		assertTrue(Files.isDirectory(tmp.resolve("a/b")));

		Files.writeString(tmp.resolve("a/b/x.txt"), "X");
		// Without recreate, create leaves existing content in place. With recreate, the directory
		// is emptied but still exists.
		new CleanDir().setDir(path("a/b")).create();
		assertTrue(Files.exists(tmp.resolve("a/b/x.txt")));
		new CleanDir().setDir(path("a/b")).setRecreate(true).create();
		assertTrue(Files.isDirectory(tmp.resolve("a/b")));
		assertFalse(Files.exists(tmp.resolve("a/b/x.txt")));

		Files.createDirectories(tmp.resolve("a/b/c"));
		Files.writeString(tmp.resolve("a/b/c/y.txt"), "Y");
		// clean removes files and subdirectories but keeps the directory itself. It accepts a
		// FilePath as well as a string.
		new CleanDir().setDir(FilePath.of(path("a/b"))).clean();
		assertTrue(Files.isDirectory(tmp.resolve("a/b")));
		assertEquals(0, tmp.resolve("a/b").toFile().list().length);
	}

	@Test
	void createsAndCleansDirsInZip() throws IOException {
		// A path through "z.zip" creates the archive with a single directory entry "d/".
		new CleanDir().setDir(path("z.zip/d")).create();
		assertEquals(Set.of("d/"), zipEntries("z.zip"));

		FileTools.writeFile().setFile(path("z.zip/d/x.txt")).setText("X").write();
		FileTools.writeFile().setFile(path("z.zip/d/e/y.txt")).setText("Y").write();
		assertEquals(Set.of("d/", "d/e/y.txt", "d/x.txt"), zipEntries("z.zip"));

		// Cleaning inside the archive removes the nested entries, both file and subdirectory, and
		// leaves "d/" in place.
		new CleanDir().setDir(path("z.zip/d")).clean();
		assertEquals(Set.of("d/"), zipEntries("z.zip"));

		FileTools.writeFile().setFile(path("z.zip/d/x.txt")).setText("X").write();
		new CleanDir().setDir(path("z.zip/d")).setRecreate(true).create();
		assertEquals(Set.of("d/"), zipEntries("z.zip"));
	}

	@Test
	void mustExistAndCreateDirs() throws IOException {
		// mustExist fails on a missing directory, and createDirs(false) fails when the parent "p"
		// is missing. The checks below show that neither call created anything.
		assertThrows(FilesException.class, () -> new CleanDir().setDir(path("none")).setMustExist(true).create());
		assertThrows(FilesException.class, () -> new CleanDir().setDir(path("p/q")).setCreateDirs(false).create());
		assertFalse(Files.exists(tmp.resolve("none")));
		assertFalse(Files.exists(tmp.resolve("p")));

		// An existing directory is recreated
		Files.createDirectories(tmp.resolve("e"));
		Files.writeString(tmp.resolve("e/x.txt"), "X");
		// mustExist together with recreate accepts the existing directory and still empties it.
		new CleanDir().setDir(path("e")).setMustExist(true).setRecreate(true).create();
		assertTrue(Files.isDirectory(tmp.resolve("e")));
		assertFalse(Files.exists(tmp.resolve("e/x.txt")));
	}
}
