package org.vellario.ext.org.magicwerk.brownies.core.regex;

import java.util.regex.Pattern;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Converts file sets to regular expressions matching paths.
 * In a file set, "*" matches any characters within a path element, "**" any number of directories, and both
 * '/' and '\' separate elements. Text enclosed in braces is a regular expression taken as
 * it is; it may contain braces itself if enclosed by more braces, e.g. "{{x{2}}}".
 */
public class FilesetDialect {

	static final String SEP = "[/\\\\]";
	static final String NON_SEP = "[^/\\\\]";

	/**
	 * Returns the pattern matching the paths of the file set.
	 */
	public Pattern getPattern(String fileSet) {
		StringBuilder buf = new StringBuilder();
		int len = fileSet.length();
		for (int i = 0; i < len; i++) {
			char c = fileSet.charAt(i);
			if (c == '{') {
				int n = 0;
				while (i + n < len && fileSet.charAt(i + n) == '{') {
					n++;
				}
				String end = "}".repeat(n);
				int index = fileSet.indexOf(end, i + n);
				CheckTools.check(index != -1, "No matching end for regex found: {}", end);
				buf.append("(?:").append(fileSet, i + n, index).append(')');
				i = index + n - 1;
			} else if (fileSet.startsWith("**", i)) {
				if (i + 2 < len && isSep(fileSet.charAt(i + 2))) {
					buf.append("(?:.*").append(SEP).append(")?");
					i += 2;
				} else {
					buf.append(".*");
					i++;
				}
			} else if (c == '*') {
				buf.append(NON_SEP).append('*');
			} else if (isSep(c)) {
				buf.append(SEP);
			} else {
				buf.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(buf.toString());
	}

	static boolean isSep(char c) {
		return c == '/' || c == '\\';
	}
}
