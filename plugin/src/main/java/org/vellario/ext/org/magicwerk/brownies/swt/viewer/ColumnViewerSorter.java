/*
 * Ties a ViewerComparator to one tree column: the column's selection listener flips or resets the
 * direction and calls sort, which sets the tree header's sort column and arrow and then installs
 * or refreshes this comparator. compare multiplies the subclass's doCompare result by the
 * direction. The constructor casts the column to TreeViewerColumn, so other column kinds fail
 * there.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.viewer;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a viewer by a tree column: a click on the column header sorts ascending, the next click descending and so
 * on.
 */
public abstract class ColumnViewerSorter extends ViewerComparator {

	private final ColumnViewer viewer;
	private final TreeColumn column;
	/** 1 for ascending, -1 for descending */
	private int direction = 1;

	public ColumnViewerSorter(ColumnViewer viewer, ViewerColumn column) {
		this.viewer = viewer;
		this.column = ((TreeViewerColumn) column).getColumn();
		this.column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A repeated click on the column already sorting reverses the order; a click after
				// another comparator was active starts ascending.
				if (viewer.getComparator() == ColumnViewerSorter.this) {
					direction = -direction;
				} else {
					direction = 1;
				}
				sort();
			}
		});
	}

	void sort() {
		column.getParent().setSortColumn(column);
		column.getParent().setSortDirection(direction > 0 ? SWT.UP : SWT.DOWN);
		// An installed comparator only needs a refresh to reorder.
		if (viewer.getComparator() == this) {
			viewer.refresh();
		} else {
			viewer.setComparator(this);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Direction -1 turns a doCompare result of 3 into -3, which reverses the order.
		return direction * doCompare(viewer, e1, e2);
	}

	protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
}
