package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Unchecked exception signaling that an access to a single file failed.
 * It tells which file, which kind of access and, if known, why.
 */
public class FileException extends RuntimeException {

	/** Kind of access which failed. */
	public enum Access {
		READ, DELETE
	}

	/** Reason of the failure. */
	public enum Error {
		FILE_DOES_NOT_EXIST, NOT_ACCESSIBLE
	}

	public FileException(FilePath file, Access access, Throwable cause) {
		this(file.getFilePath(), access, null, cause);
	}

	public FileException(String file, Access access, Throwable cause) {
		this(file, access, null, cause);
	}

	public FileException(String file, Access access, Error error, Throwable cause) {
		super("Cannot " + access.name().toLowerCase() + " '" + file + "'"
				+ ((error != null) ? ": " + error.name().toLowerCase().replace('_', ' ') : "")
				+ ((cause != null) ? ": " + cause.getMessage() : ""), cause);
	}
}
