package org.vellario.ext.org.magicwerk.brownies.core.strings.parser;

/**
 * Parser splitting a string into typed parts.
 */
public class StringParser {

	/**
	 * Part of a parsed string.
	 */
	public static class Part {
		String type;
		String string;

		public Part(String type, String string) {
			this.type = type;
			this.string = string;
		}

		/** Returns the type of the part, e.g. "string" for a string literal */
		public String getType() {
			return type;
		}

		/** Returns the text of the part */
		public String getString() {
			return string;
		}
	}
}
