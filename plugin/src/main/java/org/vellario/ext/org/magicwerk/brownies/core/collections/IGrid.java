package org.vellario.ext.org.magicwerk.brownies.core.collections;

/**
 * Two-dimensional grid of elements accessed by row and column.
 */
public interface IGrid<E> {

	int getNumRows();

	int getNumCols();

	E get(int row, int col);
}
