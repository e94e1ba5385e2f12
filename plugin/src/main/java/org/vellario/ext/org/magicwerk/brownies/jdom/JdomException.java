/*
 * Wraps a checked JDOMException in an unchecked exception, so callers need no throws clause.
 */
package org.vellario.ext.org.magicwerk.brownies.jdom;

import org.vellario.ext.org.jdom2.JDOMException;

/**
 * Unchecked exception wrapping a {@link JDOMException}.
 */
public class JdomException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The original exception stays available as the cause through getCause.
	 */
	public JdomException(JDOMException e) {
		super(e);
	}
}
