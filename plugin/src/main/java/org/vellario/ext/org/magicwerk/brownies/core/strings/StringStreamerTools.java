package org.vellario.ext.org.magicwerk.brownies.core.strings;

import java.util.function.IntPredicate;

/**
 * Predicates for reading with {@link StringStreamer}.
 */
public class StringStreamerTools {

	/**
	 * Accepts all characters up to the end of the line (the line end itself is not accepted).
	 */
	public static class ReadUntilEol implements IntPredicate {
		@Override
		public boolean test(int c) {
			return c != '\n' && c != '\r';
		}
	}

	/**
	 * Accepts all characters up to the end character, where an end character after the escape
	 * character does not end. Used once for each text read.
	 */
	public static class ReadWhileEscapedPredicate implements IntPredicate {
		final char endChar;
		final char escapeChar;
		boolean escaped;
		boolean needsEscape;

		public ReadWhileEscapedPredicate(char endChar, char escapeChar) {
			this.endChar = endChar;
			this.escapeChar = escapeChar;
		}

		@Override
		public boolean test(int c) {
			if (escaped) {
				escaped = false;
				return true;
			}
			if (c == escapeChar) {
				escaped = true;
				needsEscape = true;
				return true;
			}
			return c != endChar;
		}

		/** @return true if an escape character has been read, so the text must be unescaped */
		public boolean needsEscape() {
			return needsEscape;
		}
	}
}
