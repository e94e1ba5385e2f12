package org.vellario.ext.org.magicwerk.brownies.core.values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.collections.IGrid;

/**
 * Table: rows of values under named columns.
 */
public class Table implements IGrid<Object> {

	List<String> colNames;
	List<List<Object>> rows = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param colNames	names of columns
	 */
	public Table(String... colNames) {
		this.colNames = Arrays.asList(colNames);
	}

	/**
	 * Adds row.
	 *
	 * @param values	values of row, one for each column
	 * @return			this table
	 */
	public Table addRow(Object... values) {
		rows.add(Arrays.asList(values));
		return this;
	}

	public String getColName(int col) {
		return colNames.get(col);
	}

	@Override
	public int getNumRows() {
		return rows.size();
	}

	@Override
	public int getNumCols() {
		return colNames.size();
	}

	@Override
	public Object get(int row, int col) {
		return rows.get(row).get(col);
	}
}
