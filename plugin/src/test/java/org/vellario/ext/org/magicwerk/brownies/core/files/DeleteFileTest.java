/*
 * Checks DeleteFile on a single file, a directory tree and a file set, along with its dry run,
 * statistics and error rules. Each test lays out files under a JUnit temp directory with the
 * helper methods and then checks which paths still exist.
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
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FileException;

class DeleteFileTest {

	@TempDir
	Path tmp;

	void write(String path, String text) throws IOException {
		Path p = tmp.resolve(path);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
	}

	boolean exists(String path) {
		return Files.exists(tmp.resolve(path));
	}

	FilePath fp(String path) {
		return FilePath.of(tmp.resolve(path).toString());
	}

	@Test
	void deletesFileDirAndFileSet() throws IOException {
		write("a.txt", "A");
		write("d/b.txt", "B");
		write("d/e/c.txt", "C");
		write("s/x.txt", "X");
		write("s/y.log", "Y");
		write("s/t/z.txt", "Z");

		new DeleteFile().setFile(fp("a.txt")).delete();
		new DeleteFile().setDir(fp("d")).setRecursive(true).delete();
		new DeleteFile().setDir(fp("s")).setFileSet("**/*.txt").delete();

		assertFalse(exists("a.txt"));
		assertFalse(exists("d"));
		assertFalse(exists("s/x.txt"));
		assertFalse(exists("s/t/z.txt"));
		assertTrue(exists("s/y.log"));
		assertTrue(exists("s/t"));
	}

	@Test
	void dryRunCollectsStats() throws IOException {
		write("d/b.txt", "BB");
		write("d/e/c.txt", "CCC");

		// A dry run deletes nothing but still counts: 2 files (b.txt, c.txt), 2 directories (d,
		// d/e) and 2 + 3 = 5 bytes.
		DeleteFile df = new DeleteFile().setDir(fp("d")).setRecursive(true).setDryRun(true).setCollectStats(true);
		df.delete();
		DeleteFile.Stats stats = df.getStats();
		assertTrue(exists("d/e/c.txt"));
		assertEquals(2, stats.numFilesDeleted);
		assertEquals(2, stats.numDirsDeleted);
		assertEquals(5, stats.sizeFilesDeleted);

		DeleteFile real = new DeleteFile().setDir(fp("d")).setFileSet("**/*.txt").setCollectStats(true);
		real.delete();
		// join adds the real run's counts: 2 more files and 5 more bytes, giving 4 files and 10 B.
		// The file-set run removes no directories, so numDirsDeleted stays 2.
		stats.join(real.getStats());
		assertFalse(exists("d/e/c.txt"));
		assertEquals(4, stats.numFilesDeleted);
		assertEquals("Stats [numDirsDeleted=2, numFilesDeleted=4, sizeFilesDeleted=10 B]", stats.toString());
	}

	@Test
	void rulesAndErrors() throws IOException {
		write("d/b.txt", "B");
		write("keep/c.txt", "C");

		// No target gives IllegalArgumentException. A non-empty directory without recursive, a
		// missing file with mustExist, and a directory passed as a file each give FileException.
		assertThrows(IllegalArgumentException.class, () -> new DeleteFile().delete());
		assertThrows(FileException.class, () -> new DeleteFile().setDir(fp("d")).delete());
		assertThrows(FileException.class, () -> new DeleteFile().setFile(fp("none.txt")).setMustExist(true).delete());
		assertThrows(FileException.class, () -> new DeleteFile().setFile(fp("d")).delete());
		// Without mustExist, a missing file or directory is skipped without error.
		new DeleteFile().setFile(fp("none.txt")).delete();
		new DeleteFile().setDir(fp("none")).setRecursive(true).delete();

		// setDeleteRoot(false) empties "keep" but leaves it. Once it is empty, a plain
		// non-recursive delete removes it.
		new DeleteFile().setDir(fp("keep")).setRecursive(true).setDeleteRoot(false).delete();
		assertTrue(exists("keep"));
		assertFalse(exists("keep/c.txt"));
		new DeleteFile().setDir(fp("keep")).delete();
		assertFalse(exists("keep"));
	}
}
