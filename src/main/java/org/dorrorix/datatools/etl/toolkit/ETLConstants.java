package org.dorrorix.datatools.etl.toolkit;

/**
 * String literal constants for ETL.
 */
public class ETLConstants {
	/**
	 * Used for separating string elements in a Spreadsheet
	 */
	public static final String SEPARATOR = ";";

	/**
	 * Name of column in spreadsheet that contains name of main resource.
	 */
	public static final String EMBEDDING_RESOURCE_NAME_COLUMN = "MAIN RESOURCE NAME";

	/**
	 * Name of column in spreadsheet that contains type of main resource.
	 */
	public static final String EMBEDDING_RESOURCE_TYPE_COLUMN = "MAIN RESOURCE TYPE";
}
