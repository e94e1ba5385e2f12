package org.vellario.ext.org.magicwerk.brownies.core.strings;

import org.vellario.ext.org.slf4j.helpers.MessageFormatter;

/**
 * Builds a text line by line. Elements added to the same line are separated by the element marker,
 * and lines are indented by the current indentation level.
 */
public class StringPrinter {

	final StringBuilder buf = new StringBuilder();
	String indent = "\t";
	String elemMarker = ", ";
	String partMarker = " ";
	boolean detectNewLines;
	int level;
	/** True if nothing has been printed on the current line yet. */
	boolean lineStart = true;
	/** Texts printed before the first and after the last element of the current group, see {@link #endMarker()} */
	String beginMarker;
	String endMarker;
	/** True if a group has been started and no element has been added to it yet */
	boolean groupStart;
	/** True if an element has been added to the current group */
	boolean groupUsed;

	/** Set text used for one level of indentation (default is a tab). */
	public StringPrinter setIndent(String indent) {
		this.indent = indent;
		return this;
	}

	/**
	 * If true, line breaks in printed text start new lines which are indented too.
	 */
	public StringPrinter setDetectNewLines(boolean detectNewLines) {
		this.detectNewLines = detectNewLines;
		return this;
	}

	/** Set text which separates elements added to the same line. */
	public StringPrinter setElemMarker(String elemMarker) {
		this.elemMarker = elemMarker;
		return this;
	}

	/** Set text which separates the parts of an element, see {@link #addPartsArray}. */
	public StringPrinter setPartMarker(String partMarker) {
		this.partMarker = partMarker;
		return this;
	}

	/** Increase indentation for following lines. */
	public StringPrinter indent() {
		level++;
		return this;
	}

	/** Decrease indentation for following lines. */
	public StringPrinter unindent() {
		level--;
		return this;
	}

	/**
	 * Add element to current line, separated by the element marker from a previous element.
	 */
	public StringPrinter add(Object elem) {
		if (groupStart) {
			if (beginMarker != null) {
				printText(beginMarker);
			}
			groupStart = false;
			groupUsed = true;
		} else if (!lineStart) {
			buf.append(elemMarker);
		}
		print(String.valueOf(elem));
		return this;
	}

	/**
	 * Add an element made of parts separated by the part marker (e.g. type and name of a parameter).
	 */
	public StringPrinter addPartsArray(Object... parts) {
		StringBuilder elem = new StringBuilder();
		for (Object part : parts) {
			elem.append((elem.length() > 0) ? partMarker : "").append(part);
		}
		return add(elem);
	}

	/**
	 * Add element if the condition object is not null.
	 */
	public StringPrinter addCond(Object cond, Object elem) {
		if (cond != null) {
			add(elem);
		}
		return this;
	}

	/**
	 * End the current group of elements and start a new one: the begin and end markers set afterwards are
	 * printed before the first and after the last element of the new group, if any element is added.
	 * Example: "name [field, getter]" is printed by add("name"), endMarker().setBeginMarker(" [").setEndMarker("]"),
	 * add("field"), add("getter").
	 */
	public StringPrinter endMarker() {
		closeGroup();
		groupStart = true;
		beginMarker = null;
		endMarker = null;
		return this;
	}

	void closeGroup() {
		if (groupUsed && endMarker != null) {
			printText(endMarker);
		}
		groupUsed = false;
	}

	/** Set text printed before the first element of the current group. */
	public StringPrinter setBeginMarker(String beginMarker) {
		this.beginMarker = beginMarker;
		return this;
	}

	/** Set text printed after the last element of the current group. */
	public StringPrinter setEndMarker(String endMarker) {
		this.endMarker = endMarker;
		return this;
	}

	/** Add text to the current line. */
	public StringPrinter print(String str) {
		if (detectNewLines) {
			int start = 0;
			for (;;) {
				int pos = str.indexOf('\n', start);
				if (pos == -1) {
					break;
				}
				printText(str.substring(start, pos));
				println();
				start = pos + 1;
			}
			str = str.substring(start);
		}
		printText(str);
		return this;
	}

	void printText(String str) {
		if (str.isEmpty()) {
			return;
		}
		if (lineStart) {
			for (int i = 0; i < level; i++) {
				buf.append(indent);
			}
			lineStart = false;
		}
		buf.append(str);
	}

	/** Add text and end the line. */
	public StringPrinter println(String str) {
		print(str);
		return println();
	}

	/**
	 * Add text and end the line. Each "{}" in the format is replaced by the next argument.
	 */
	public StringPrinter println(String format, Object... args) {
		return println(MessageFormatter.arrayFormat(format, args).getMessage());
	}

	/** End the current line. */
	public StringPrinter println() {
		buf.append('\n');
		lineStart = true;
		return this;
	}

	@Override
	public String toString() {
		closeGroup();
		return buf.toString();
	}
}
