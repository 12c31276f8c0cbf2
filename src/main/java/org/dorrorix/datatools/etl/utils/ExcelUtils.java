package org.dorrorix.datatools.etl.utils;

import java.io.File;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dorrorix.datatools.etl.ETLException;

/**
 * The ETL's view of the Excel helpers: isBlankRow (and the rest) from datatools.excel.ExcelUtils,
 * plus opening a workbook (.xls or .xlsx) from the file system.
 */
public class ExcelUtils extends org.dorrorix.datatools.excel.ExcelUtils {

	public static Workbook openWorkBook(File file) {
		try {
			return WorkbookFactory.create(file, null, true);
		} catch (Exception e) {
			throw new ETLException(ETLException.ETLExceptionType.fileProblem, "Could not open Excel file " + file, e);
		}
	}
}
