package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.de.schlichtherle.truezip.file.TFileInputStream;
import org.vellario.ext.de.schlichtherle.truezip.file.TFileOutputStream;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;

/**
 * Operations on files and directories.
 * Files are accessed through TrueZIP, so a path may lead into an archive file (ZIP etc.) like into a directory.
 */
public class FileTools {

	/**
	 * Returns the file for the path. A path element naming an archive file is treated as directory.
	 */
	public static TFile getFile(String path) {
		return new TFile(path);
	}

	/**
	 * Returns the file for the path. An archive file named by the last path element is treated as a plain file,
	 * elements before it may still lead into archives.
	 */
	public static TFile getNonArchiveFile(String path) {
		return new TFile(path).toNonArchiveFile();
	}

	public static TFile getNonArchiveFile(FilePath path) {
		return getNonArchiveFile(path.getFilePath());
	}

	/**
	 * Returns the file for a path found by a file listing.
	 * An archive file named by the last path element is treated as a plain file, so it is handled as a whole.
	 */
	public static TFile newTFile(String path) {
		return getNonArchiveFile(path);
	}

	public static boolean isDir(FilePath path) {
		return getFile(path.getFilePath()).isDirectory();
	}

	/**
	 * Creates the directory if it does not exist yet. Its parent directory must exist.
	 * A last path element naming an archive file creates an archive.
	 */
	public static void createDir(String path) {
		createDir(path, true);
	}

	/**
	 * Creates the directory if it does not exist yet. Its parent directory must exist.
	 *
	 * @param path			path of directory
	 * @param detectArchive	if false, a last path element naming an archive file creates a plain directory
	 */
	public static void createDir(String path, boolean detectArchive) {
		createDir(getFile(path), detectArchive);
	}

	public static void createDir(TFile dir, boolean detectArchive) {
		mkdir(dir, detectArchive, false);
	}

	/**
	 * Creates the directory and all missing parent directories.
	 * A last path element naming an archive file creates an archive.
	 */
	public static void createDirs(String path) {
		createDirs(path, true);
	}

	/**
	 * Creates the directory and all missing parent directories.
	 *
	 * @param path			path of directory
	 * @param detectArchive	if false, a last path element naming an archive file creates a plain directory
	 */
	public static void createDirs(String path, boolean detectArchive) {
		mkdir(getFile(path), detectArchive, true);
	}

	public static void createDirs(FilePath path, boolean detectArchive) {
		createDirs(path.getFilePath(), detectArchive);
	}

	static void mkdir(TFile dir, boolean detectArchive, boolean recursive) {
		TFile d = detectArchive ? dir : dir.toNonArchiveFile();
		if (d.isDirectory()) {
			return;
		}
		try {
			d.mkdir(recursive);
		} catch (IOException e) {
			throw new FilesException("Cannot create directory " + dir.getPath(), e);
		}
	}

	/**
	 * Deletes the directory with all its contents. An archive file is deleted with its entries.
	 */
	public static void deleteDirs(String path) {
		try {
			getFile(path).rm_r();
		} catch (IOException e) {
			throw new FilesException("Cannot delete directory " + path, e);
		}
	}

	/**
	 * Returns a lister for the entries of a directory.
	 */
	public static FileLister listFiles() {
		return new FileLister();
	}

	public static CreateTemp createTemp() {
		return new CreateTemp();
	}

	public static ReadFile readFile() {
		return new ReadFile();
	}

	public static WriteFile writeFile() {
		return new WriteFile();
	}

	/**
	 * Creates a new empty file in the directory for temporary files.
	 */
	public static class CreateTemp {
		String prefix;
		String suffix;

		public CreateTemp setPrefix(String prefix) {
			this.prefix = prefix;
			return this;
		}

		public CreateTemp setSuffix(String suffix) {
			this.suffix = suffix;
			return this;
		}

		/**
		 * Returns the path of the created file.
		 */
		public String create() {
			try {
				return Files.createTempFile(prefix, suffix).toString();
			} catch (IOException e) {
				throw new FilesException("Cannot create temporary file", e);
			}
		}
	}

	/**
	 * Reads the text of a file or a class path resource. The default charset is UTF-8, and malformed input is
	 * reported as error.
	 */
	public static class ReadFile {
		FilePath file;
		Class<?> resourceClass;
		String resource;
		Charset charset = StandardCharsets.UTF_8;
		CodingErrorAction charsetErrorAction = CodingErrorAction.REPORT;
		boolean ignoreErrors;

		public ReadFile setFile(FilePath file) {
			this.file = file;
			return this;
		}

		/**
		 * Reads the resource with the given name, found like {@link Class#getResourceAsStream(String)}.
		 */
		public ReadFile setResource(Class<?> resourceClass, String resource) {
			this.resourceClass = resourceClass;
			this.resource = resource;
			return this;
		}

		public ReadFile setCharset(Charset charset) {
			this.charset = charset;
			return this;
		}

		/**
		 * Sets what happens with bytes which are malformed or cannot be mapped in the charset.
		 */
		public ReadFile setCharsetErrorAction(CodingErrorAction charsetErrorAction) {
			this.charsetErrorAction = charsetErrorAction;
			return this;
		}

		/**
		 * If set, readText() returns null instead of throwing if the file cannot be read or decoded.
		 */
		public ReadFile setIgnoreErrors(boolean ignoreErrors) {
			this.ignoreErrors = ignoreErrors;
			return this;
		}

		public String readText() {
			String name = (file != null) ? file.getFilePath() : resource;
			try {
				byte[] bytes;
				if (file != null) {
					try (InputStream in = new TFileInputStream(getFile(file.getFilePath()))) {
						bytes = in.readAllBytes();
					}
				} else {
					try (InputStream in = resourceClass.getResourceAsStream(resource)) {
						if (in == null) {
							throw new IOException("Resource not found");
						}
						bytes = in.readAllBytes();
					}
				}
				return charset.newDecoder().onMalformedInput(charsetErrorAction).onUnmappableCharacter(charsetErrorAction)
						.decode(ByteBuffer.wrap(bytes)).toString();
			} catch (IOException e) {
				if (ignoreErrors) {
					return null;
				}
				throw new FilesException("Cannot read " + name + " with charset " + charset, e);
			}
		}
	}

	/**
	 * Writes a text to a file in UTF-8, replacing an existing file.
	 */
	public static class WriteFile {
		String file;
		String text;

		public WriteFile setFile(String file) {
			this.file = file;
			return this;
		}

		public WriteFile setText(String text) {
			this.text = text;
			return this;
		}

		public void write() {
			try (TFileOutputStream out = new TFileOutputStream(getFile(file))) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new FilesException("Cannot write " + file, e);
			}
		}
	}
}
