package org.vellario.ext.org.magicwerk.brownies.core.collections;

/**
 * Grid of values with rows and columns.
 *
 * @param <T> class of values
 */
public interface IGrid<T> {

	int getNumRows();

	int getNumCols();

	/** Returns value at the given row and column (both starting at 0) */
	T get(int row, int col);
}
