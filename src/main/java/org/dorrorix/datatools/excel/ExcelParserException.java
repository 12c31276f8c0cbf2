package org.dorrorix.datatools.excel;

/**
 * Unchecked failure to open or read an Excel workbook.
 */
public class ExcelParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of the Excel helpers are not forced to catch it.
	 */
	public ExcelParserException(String message) {
		super(message);
	}

	public ExcelParserException(Throwable cause) {
		super(cause);
	}

	public ExcelParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
