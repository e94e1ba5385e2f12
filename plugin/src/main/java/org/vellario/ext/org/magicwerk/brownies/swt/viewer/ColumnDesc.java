package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.swt.SWT;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;

/**
 * Description of a column: title and type of its values. Columns are left aligned and 100 pixels wide.
 *
 * @param <T> type of column values
 */
public class ColumnDesc<T> {

	private final Type<T> type;
	private final String title;

	public ColumnDesc(Type<T> type, String title) {
		this.type = type;
		this.title = title;
	}

	public Type<T> getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	/** @return SWT style of column */
	public int getStyle() {
		return SWT.LEFT;
	}

	/** @return width of column in pixels */
	public int getWidth() {
		return 100;
	}
}
