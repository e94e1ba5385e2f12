package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Checked exception whose message is meant to be shown to the user, not logged as a failure.
 */
public class UserException extends Exception {

	public UserException(String msg) {
		super(msg);
	}
}
