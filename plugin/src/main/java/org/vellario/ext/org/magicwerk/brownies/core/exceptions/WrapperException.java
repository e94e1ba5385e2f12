package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Unchecked exception wrapping a checked exception, so it can be thrown where the checked one cannot.
 */
public class WrapperException extends RuntimeException {

	public WrapperException(Throwable cause) {
		super(cause);
	}
}
