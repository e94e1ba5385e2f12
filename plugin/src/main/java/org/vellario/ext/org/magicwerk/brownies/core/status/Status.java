package org.vellario.ext.org.magicwerk.brownies.core.status;

/**
 * Status of an operation: a severity and, for failures, the error which caused it.
 */
public class Status {

	final Severity severity;
	final Throwable error;

	Status(Severity severity, Throwable error) {
		this.severity = severity;
		this.error = error;
	}

	/**
	 * Returns a new status with severity INFO. Each call creates a new instance,
	 * so instances can be told apart by identity.
	 */
	public static Status ok() {
		return new Status(Severity.INFO, null);
	}

	public static Status of(Severity severity) {
		return new Status(severity, null);
	}

	/** Returns a status with severity ERROR for the specified error. */
	public static Status error(Throwable error) {
		return new Status(Severity.ERROR, error);
	}

	public Severity getSeverity() {
		return severity;
	}

	/** @return error which caused this status, null if there is none */
	public Throwable getError() {
		return error;
	}

	@Override
	public String toString() {
		return severity.toString();
	}
}
