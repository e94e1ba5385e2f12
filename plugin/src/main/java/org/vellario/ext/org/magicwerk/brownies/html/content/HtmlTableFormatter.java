package org.vellario.ext.org.magicwerk.brownies.html.content;

import org.vellario.ext.org.magicwerk.brownies.core.collections.IGrid;
import org.vellario.ext.org.magicwerk.brownies.core.values.Table;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTable;

/**
 * Formats tables and grids as HTML tables.
 */
public class HtmlTableFormatter {

	/** True to show the column names of a table as header row */
	boolean showHeader = true;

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
		addRows(ht, table);
		return ht;
	}

	/**
	 * Formats grid, each row as table row.
	 */
	public HtmlTable format(IGrid<?> grid) {
		HtmlTable ht = new HtmlTable();
		addRows(ht, grid);
		return ht;
	}

	void addRows(HtmlTable ht, IGrid<?> grid) {
		for (int r = 0; r < grid.getNumRows(); r++) {
			HtmlElement tr = ht.newElem(new HtmlElement("tr"));
			for (int c = 0; c < grid.getNumCols(); c++) {
				Object val = grid.get(r, c);
				tr.newElem(new HtmlElement("td")).addText((val == null) ? "" : val.toString());
			}
		}
	}
}
