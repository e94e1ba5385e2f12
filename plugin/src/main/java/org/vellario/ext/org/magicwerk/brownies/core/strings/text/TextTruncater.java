package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

/**
 * Truncates texts which are longer than a maximum number of characters.
 */
public class TextTruncater {

	int maxChars = Integer.MAX_VALUE;
	String marker = "";

	public TextTruncater() {
	}

	/** Sets the maximum number of characters of a truncated text (including the marker) */
	public TextTruncater setMaxChars(int maxChars) {
		this.maxChars = maxChars;
		return this;
	}

	/** Sets the marker appended to a truncated text */
	public TextTruncater setMarker(String marker) {
		this.marker = marker;
		return this;
	}

	/**
	 * Returns text unchanged if it is not longer than the maximum, else its start followed by the marker.
	 *
	 * @param text	text (may be null)
	 * @return		truncated text
	 */
	public String truncate(String text) {
		if (text == null || text.length() <= maxChars) {
			return text;
		}
		return text.substring(0, Math.max(0, maxChars - marker.length())) + marker;
	}
}
