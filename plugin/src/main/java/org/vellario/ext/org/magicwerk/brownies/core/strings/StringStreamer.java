package org.vellario.ext.org.magicwerk.brownies.core.strings;

import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Reads a string character by character from a current position.
 * Characters are returned as int, where -1 stands for the end of input.
 * The read methods move the position, the peek methods do not.
 * The text read by the last {@link #readWhile} is returned by {@link #buffer()}.
 */
public class StringStreamer {

	final String str;
	int pos;
	String buffer = "";
	/** Start of the text read by the last {@link #readUntil(Predicate)} */
	int mark;

	public StringStreamer(String str) {
		this.str = str;
	}

	/** @return next character or -1 at end of input */
	public int peekChar() {
		return (pos < str.length()) ? str.charAt(pos) : -1;
	}

	/** @return true if the next character is c */
	public boolean peekChar(char c) {
		return peekChar() == c;
	}

	/** @return true if the input continues with s */
	public boolean peekString(String s) {
		return str.startsWith(s, pos);
	}

	/**
	 * Reads the next character which must be c, -1 requires the end of input.
	 * Fails with an error otherwise.
	 */
	public void readChar(int c) {
		int next = peekChar();
		if (next != c) {
			throw CheckTools.error("Expected {} at position {}, found {}", format(c), pos, format(next));
		}
		if (c != -1) {
			pos++;
		}
	}

	static String format(int c) {
		return (c == -1) ? "end of input" : "'" + (char) c + "'";
	}

	/** Reads the next character if it is c, @return true if it has been read */
	public boolean readCharIf(char c) {
		if (peekChar() == c) {
			pos++;
			return true;
		}
		return false;
	}

	/** Reads s if the input continues with it, @return true if it has been read */
	public boolean readStringIf(String s) {
		if (peekString(s)) {
			pos += s.length();
			return true;
		}
		return false;
	}

	/**
	 * Reads characters while predicate is true and stores them in the buffer.
	 * @return number of characters read
	 */
	public int readWhile(IntPredicate predicate) {
		int start = pos;
		readConsume(predicate);
		buffer = str.substring(start, pos);
		return pos - start;
	}

	/**
	 * Reads characters while predicate is true without storing them.
	 * @return number of characters read
	 */
	public int readConsume(IntPredicate predicate) {
		int start = pos;
		while (pos < str.length() && predicate.test(str.charAt(pos))) {
			pos++;
		}
		return pos - start;
	}

	/**
	 * Reads up to and including the next occurrence of s, or the rest of the input if s does not occur.
	 * @return number of characters read
	 */
	public int readUntil(String s) {
		int start = pos;
		int index = str.indexOf(s, pos);
		pos = (index == -1) ? str.length() : index + s.length();
		return pos - start;
	}

	/** @return text read by the last {@link #readWhile} */
	public String buffer() {
		return buffer;
	}

	/** @return the rest of the input, which has not been read yet */
	public String availableString() {
		return str.substring(pos);
	}

	/**
	 * Reads up to and including the next character matching the predicate, see {@link #stringAt} and {@link #charAt}.
	 * @return number of characters read, -1 if no character matches (nothing is read)
	 */
	public int readUntil(Predicate<Character> predicate) {
		for (int i = pos; i < str.length(); i++) {
			if (predicate.test(str.charAt(i))) {
				mark = pos;
				pos = i + 1;
				return pos - mark;
			}
		}
		return -1;
	}

	/**
	 * @return part of the text read by the last {@link #readUntil(Predicate)}, indexes are relative to its start
	 */
	public String stringAt(int start, int end) {
		return str.substring(mark + start, mark + end);
	}

	/**
	 * @return character of the text read by the last {@link #readUntil(Predicate)}: index is relative to its start,
	 *         a negative index relative to its end (-1 is the last character read)
	 */
	public char charAt(int index) {
		return str.charAt((index < 0) ? pos + index : mark + index);
	}
}
