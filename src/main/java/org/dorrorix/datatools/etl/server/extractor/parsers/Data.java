package org.dorrorix.datatools.etl.server.extractor.parsers;

import javax.swing.table.DefaultTableModel;

/**
 * The data read from one tab: a table whose cells are {column name, value} pairs (null where a row
 * has no cell).
 */
public class Data extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers grow the row count with setRowCount as they add rows.
	 */
	public Data(int rowCount, int columnCount) {
		super(rowCount, columnCount);
	}
}
