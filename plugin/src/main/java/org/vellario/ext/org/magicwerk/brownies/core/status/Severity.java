package org.vellario.ext.org.magicwerk.brownies.core.status;

/**
 * Severity of a status or message, from least to most severe.
 */
public enum Severity {
	INFO,
	WARN,
	ERROR;

	/**
	 * @param that other severity
	 * @return the more severe of this and that
	 */
	public Severity combine(Severity that) {
		return (that.compareTo(this) > 0) ? that : this;
	}
}
