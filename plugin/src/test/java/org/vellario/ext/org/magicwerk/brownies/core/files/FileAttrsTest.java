/*
 * Checks that FileAttrs reads a file's type, size, modification time and permissions from plain
 * files, directories and a zip archive, given as TFile, File or Path. The first test sets a fixed
 * time and POSIX permissions on a file and builds a zip through FileTools. It then shows that only
 * the TFile view reports the zip as an archive. The second test covers reads limited to basic
 * attributes, equality of full reads, and what a missing file gives: an exception or null.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.de.schlichtherle.truezip.file.TVFS;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FileException;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileAttrs.FileAttr;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo.FileType;

class FileAttrsTest {

	@TempDir
	Path tmp;

	@Test
	void readsTypeSizeTimesAndPermissions() throws IOException {
		Path file = Files.writeString(tmp.resolve("a.txt"), "abc");
		Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000_000_000L));
		// Owner execute is granted, so getExecutable below is true; setting POSIX permissions
		// needs a file system that supports them.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwx------"));
		FileTools.writeFile().setFile(tmp.resolve("z.zip/x.txt").toString()).setText("X").write();
		// Unmounting the TrueZIP file system writes the pending archive to disk before it is read
		// below.
		TVFS.umount();

		FileAttr attr = FileAttrs.readFileAttr(new TFile(file.toFile()));
		assertEquals(FileType.FILE, attr.getType());
		assertEquals(3L, attr.getFileSize());
		assertEquals(1_000_000_000_000L, attr.getModifiedTime().toInstant().toEpochMilli());
		assertTrue(attr.getReadable());
		assertTrue(attr.getExecutable());

		FileAttr dir = FileAttrs.readFileAttr(tmp.toFile());
		assertEquals(FileType.DIRECTORY, dir.getType());
		// A directory reports size 0 here.
		assertEquals(0L, dir.getFileSize());

		// Only a TFile is detected as an archive; the same zip as a Path or a plain File reports
		// FILE.
		assertEquals(FileType.ARCHIVE, FileAttrs.readFileAttr(new TFile(tmp.resolve("z.zip").toFile())).getType());
		assertEquals(FileType.FILE, FileAttrs.readFileAttr(tmp.resolve("z.zip")).getType());
		assertEquals(FileType.FILE, FileAttrs.getFileType(tmp.resolve("z.zip").toFile()));
	}

	@Test
	void partialReadsAndErrors() throws IOException {
		Path file = Files.writeString(tmp.resolve("a.txt"), "abc");
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
		File none = tmp.resolve("none").toFile();

		// With false, permission fields stay null while the size is still read.
		FileAttr part = FileAttrs.readFileAttr(file, false);
		assertNull(part.getReadable());
		assertEquals(3L, part.getFileSize());
		FileAttr all = FileAttrs.readFileAttr(file);
		// "rw-------" gives no owner execute, so a full read yields false rather than null.
		assertEquals(false, all.getExecutable());
		assertEquals(all, FileAttrs.readFileAttr(file.toFile()));
		assertEquals(all.hashCode(), new FileAttr(all).hashCode());
		assertNotEquals(all, part);

		// A missing file makes readFileAttr throw FileException and the single getters throw
		// FilesException, while getFileType on a TFile returns null.
		assertThrows(FileException.class, () -> FileAttrs.readFileAttr(none));
		assertThrows(FilesException.class, () -> FileAttrs.getFileSize(none));
		assertThrows(FilesException.class, () -> FileAttrs.getModifiedTime(none));
		assertNull(FileAttrs.getFileType(new TFile(none)));
	}
}
