package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Exception whose message is meant to be shown to the user, not a programming error.
 */
public class UserException extends Exception {

	public UserException(String msg) {
		super(msg);
	}
}
