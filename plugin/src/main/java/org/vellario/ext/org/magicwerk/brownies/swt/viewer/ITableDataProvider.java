package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Provides the columns of a table or tree and the contents of their cells.
 */
public interface ITableDataProvider {

	int getNumColumns();

	ColumnDesc<?> getColumnDesc(int index);

	Object getColumnValue(Object elem, int index);

	String getColumnText(Object elem, int index);

	Image getColumnImage(Object elem, int index);

	/** @return foreground color of cell, null for the default */
	Color getColumnForeground(Object elem, int index);

	/** @return background color of cell, null for the default */
	Color getColumnBackground(Object elem, int index);
}
