package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Unchecked exception signaling that an operation on files or directories failed.
 */
public class FilesException extends RuntimeException {

	public FilesException(String msg) {
		super(msg);
	}

	public FilesException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
