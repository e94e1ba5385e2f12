package org.vellario.ext.org.magicwerk.brownies.swt;

import java.util.Objects;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tools for SWT trees.
 */
public class TreeTools {

	/**
	 * Cell of a tree: an item and a column.
	 */
	public static class Cell {
		public TreeItem item;
		public int column;

		public Cell(TreeItem item, int column) {
			this.item = item;
			this.column = column;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Cell)) {
				return false;
			}
			Cell that = (Cell) obj;
			return item == that.item && column == that.column;
		}

		@Override
		public int hashCode() {
			return Objects.hash(item, column);
		}
	}

	/**
	 * Return cell at point.
	 *
	 * @param tree tree
	 * @param pt point in tree coordinates
	 * @return cell, null if there is no item at the point
	 */
	public static Cell getCell(Tree tree, Point pt) {
		TreeItem item = tree.getItem(pt);
		if (item == null) {
			return null;
		}
		for (int i = 0; i < tree.getColumnCount(); i++) {
			if (item.getBounds(i).contains(pt)) {
				return new Cell(item, i);
			}
		}
		return new Cell(item, 0);
	}
}
