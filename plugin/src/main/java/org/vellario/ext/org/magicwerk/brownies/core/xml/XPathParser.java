/*
 * Splits an XPath expression into quoted literals and the text around them in one left-to-right
 * scan. A quote opens a literal that runs to the next quote of the same kind, so the other quote
 * kind inside it stays literal text. An unclosed quote takes the rest of the expression.
 */
package org.vellario.ext.org.magicwerk.brownies.core.xml;

import java.util.ArrayList;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.strings.parser.StringParser;
import org.vellario.ext.org.magicwerk.brownies.core.strings.parser.StringParser.Part;

/**
 * Parser splitting an XPath expression into string literals (type "string", with their quotes)
 * and the text between them (type "text").
 */
public class XPathParser extends StringParser {

	public XPathParser() {
	}

	public List<Part> parseParts(String xpath) {
		List<Part> parts = new ArrayList<>();
		int start = 0;
		int i = 0;
		while (i < xpath.length()) {
			char c = xpath.charAt(i);
			if (c == '"' || c == '\'') {
				int end = xpath.indexOf(c, i + 1);
				// For "a='x'" the quote at 2 finds its partner at 4, so end is 5, giving text "a="
				// and string "'x'".
				end = (end == -1) ? xpath.length() : end + 1;
				if (i > start) {
					parts.add(new Part("text", xpath.substring(start, i)));
				}
				parts.add(new Part("string", xpath.substring(i, end)));
				start = end;
				i = end;
			} else {
				i++;
			}
		}
		// Adds any text after the last literal, or the whole expression if it had no quotes.
		if (start < xpath.length()) {
			parts.add(new Part("text", xpath.substring(start)));
		}
		return parts;
	}
}
