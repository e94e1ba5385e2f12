package org.vellario.ext.org.magicwerk.brownies.core.files;

/**
 * Conversions used for handling sets of files given in different forms.
 */
public class FileTreeTools {

	/** Converts an element to the {@link FilePath} it stands for. */
	public interface FilePathConverter<T> {
		FilePath toFilePath(T elem);
	}

	/** Converter for elements which are already of type {@link FilePath}. */
	public static class FilePathIdentityConverter implements FilePathConverter<FilePath> {
		public static final FilePathIdentityConverter INSTANCE = new FilePathIdentityConverter();

		@Override
		public FilePath toFilePath(FilePath elem) {
			return elem;
		}
	}

	/** Converter for elements of type {@link FileInfo}. */
	public static class FilePathFileInfoConverter implements FilePathConverter<FileInfo> {
		@Override
		public FilePath toFilePath(FileInfo elem) {
			return elem.getPath();
		}
	}
}
