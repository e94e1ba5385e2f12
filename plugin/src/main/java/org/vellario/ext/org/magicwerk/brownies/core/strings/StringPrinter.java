package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Builds a text line by line. Elements added to the same line are separated by the element marker,
 * and lines are indented by the current indentation level.
 */
public class StringPrinter {

	final StringBuilder buf = new StringBuilder();
	String indent = "\t";
	String elemMarker = ", ";
	boolean detectNewLines;
	int level;
	/** True if nothing has been printed on the current line yet. */
	boolean lineStart = true;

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
		if (!lineStart) {
			buf.append(elemMarker);
		}
		print(String.valueOf(elem));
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

	/** End the current line. */
	public StringPrinter println() {
		buf.append('\n');
		lineStart = true;
		return this;
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
