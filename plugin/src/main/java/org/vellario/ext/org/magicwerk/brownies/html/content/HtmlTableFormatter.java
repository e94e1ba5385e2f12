package org.vellario.ext.org.magicwerk.brownies.html.content;

import org.vellario.ext.org.magicwerk.brownies.core.collections.IGrid;
import org.vellario.ext.org.magicwerk.brownies.core.values.Table;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTable;

/**
 * Formats tables and grids as HTML tables.
 */
public class HtmlTableFormatter {

	/** True to show a header row */
	boolean showHeader = true;

	public HtmlTableFormatter() {
	}

	/**
	 * Sets whether a header row is shown: for a table the column names, for a grid its first row.
	 */
	public HtmlTableFormatter setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
		return this;
	}

	/**
	 * Formats table, with the column names as header if shown.
	 */
	public HtmlTable format(Table table) {
		HtmlTable ht = new HtmlTable();
		if (showHeader) {
			HtmlElement tr = ht.newElem(new HtmlElement("tr"));
			for (int c = 0; c < table.getNumCols(); c++) {
				tr.newElem(new HtmlElement("th")).addText(table.getColName(c));
			}
		}
		addRows(ht, table, 0);
		return ht;
	}

	/**
	 * Formats grid, with the first row as header if shown.
	 */
	public HtmlTable format(IGrid<?> grid) {
		HtmlTable ht = new HtmlTable();
		int start = 0;
		if (showHeader && grid.getNumRows() > 0) {
			addRow(ht, grid, 0, "th");
			start = 1;
		}
		addRows(ht, grid, start);
		return ht;
	}

	void addRows(HtmlTable ht, IGrid<?> grid, int start) {
		for (int r = start; r < grid.getNumRows(); r++) {
			addRow(ht, grid, r, "td");
		}
	}

	void addRow(HtmlTable ht, IGrid<?> grid, int row, String cellElem) {
		HtmlElement tr = ht.newElem(new HtmlElement("tr"));
		for (int c = 0; c < grid.getNumCols(); c++) {
			Object val = grid.get(row, c);
			tr.newElem(new HtmlElement(cellElem)).addText((val == null) ? "" : val.toString());
		}
	}
}
