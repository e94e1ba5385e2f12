package org.vellario.ext.org.magicwerk.brownies.swt.graphicsprinter;

import java.util.Objects;

/**
 * Position in rendered text: paragraph, line in paragraph and character position in line.
 */
public class RenderPos {

	public int paragraph;
	public int line;
	public int position;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RenderPos)) {
			return false;
		}
		RenderPos that = (RenderPos) obj;
		return paragraph == that.paragraph && line == that.line && position == that.position;
	}

	@Override
	public int hashCode() {
		return Objects.hash(paragraph, line, position);
	}
}
