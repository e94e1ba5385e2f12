package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.function.IConverter;

/**
 * Types for paths of files and directories which must exist to be read. The values are the paths as strings.
 */
public class FileTypes {

	/** Path of an existing file */
	public static class ReadFileType extends Type<String> {
		public ReadFileType() {
			super(String.class, new PathConverter(Files::isRegularFile, "File does not exist: "));
		}
	}

	/** Path of an existing directory */
	public static class ReadDirType extends Type<String> {
		public ReadDirType() {
			super(String.class, new PathConverter(Files::isDirectory, "Directory does not exist: "));
		}
	}

	/** Path of an existing file or directory */
	public static class ReadFileDirType extends Type<String> {
		public ReadFileDirType() {
			super(String.class, new PathConverter(Files::exists, "File or directory does not exist: "));
		}
	}

	/**
	 * Accepts a path only if it passes the check; an empty string is no path.
	 */
	static class PathConverter implements IConverter<String> {
		final Predicate<Path> check;
		final String error;

		PathConverter(Predicate<Path> check, String error) {
			this.check = check;
			this.error = error;
		}

		@Override
		public String format(String value) {
			return (value == null) ? "" : value;
		}

		@Override
		public String parse(String str) {
			if (str.isEmpty()) {
				return null;
			}
			if (!check.test(Path.of(str))) {
				throw new IllegalArgumentException(error + str);
			}
			return str;
		}
	}
}
