/*
 * Reads .xlsx workbooks from the class path and turns one sheet into a list of maps from column
 * name to cell text. A Workbook from openWorkBook supplies the Sheet that processTab reads.
 * processTab takes column names from the sheet's first row. It then walks data rows from a 1-based
 * start row until it reaches a row with at most one cell, evaluating formulas in place and keeping
 * only non-empty text that sits under a named column. isBlankRow is a separate check that reports
 * whether a row holds any non-blank cell, and the class keeps no state apart from its logger.
 */
package org.dorrorix.datatools.excel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelUtils {
	
	private static final Log logger = LogFactory.getLog(ExcelUtils.class);
	
	/**
	 * Loads the named resource through the system class loader, so fileName is a class-path
	 * resource name, not a file-system path. A name that does not end in .xlsx, or that starts
	 * with ~$, is rejected before any I/O. Failures while opening or parsing come back wrapped in
	 * ExcelParserException.
	 */
	public static Workbook openWorkBook(String fileName) {
		if (fileName == null || fileName.length() == 0) {
            logger.error("File name null or empty");
            throw new IllegalArgumentException("File name null or empty");
        }
        if (!fileName.endsWith(".xlsx") || fileName.startsWith("~$")) {
            logger.error("File doesn't look like an Excel file: " + fileName);
            throw new IllegalArgumentException("File doesn't look like an Excel file: ");
        }
		Workbook wb = null;
		InputStream is = null;
		try {
        	is = ClassLoader.getSystemResourceAsStream(fileName);
        	wb = WorkbookFactory.create(is);
        } catch (FileNotFoundException e) { 
        	throw new ExcelParserException(e);
        } catch (InvalidFormatException e) {
        	throw new ExcelParserException("Expecting an Excel file", e);
        } catch (IOException e) { 
        	throw new ExcelParserException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {}
        }
        return wb;
	}
	
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> processTab(Sheet sheet, int startRow) {
		FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		List<Map<String,String>> resourceList = new ArrayList<Map<String,String>>();
		List<String> headers = new ArrayList<String>();
		Iterator cIt;
		Row row = sheet.getRow(0);
		if (row != null) {
			cIt = row.cellIterator();
		} else {
			throw new ExcelParserException("Tab is missing headers");
		}
		while (cIt.hasNext()) {
			Cell cell = (Cell)cIt.next();
			if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
				continue;
			}
			// Pads with nulls so that headers.get(i) is always the header of column i. Example:
			// headers in columns 0 and 2, with column 1 blank, give [A, null, C]; one null is
			// added just before C.
			while (headers.size() < cell.getColumnIndex()) {
				headers.add(null); // a column without header keeps its place
			}
			// Keeps only the text before any '(', turns each run of whitespace into '_', then
			// drops every other non-word character. Examples: 'Lab Name (req.)' becomes 'Lab_Name'
			// and 'E-mail Address' becomes 'Email_Address'.
			String header = cell.getStringCellValue();
			int i = header.indexOf("(");
			if (i >= 0) {
				headers.add(header.substring(0,i).trim().replaceAll("\\s{1,}", "_").replaceAll("\\W{1,}", ""));
			} else {
				headers.add(header.trim().replaceAll("\\s{1,}", "_").replaceAll("\\W{1,}", ""));
			}
		}
		
		int rows = sheet.getLastRowNum() + 1;
		for (int r = startRow - 1; r < rows; r++) {
			row = sheet.getRow(r);
			if (row != null) {
				// A row with zero or one physical cell ends the whole scan rather than being
				// skipped, so no row below it is read. Rows that are absent (null) are only
				// skipped.
				if (row.getPhysicalNumberOfCells() <= 1) {
					break;
				} 
				Map<String,String> resourceInstance = new HashMap<String,String>();
				cIt = row.cellIterator();
				while (cIt.hasNext()) {
					Cell cell = (Cell)cIt.next();
					if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
						continue;
					}
					String value;
					// Boolean, error and blank results fall to default and give null, which is
					// never stored.
					switch (evaluator.evaluateInCell(cell).getCellType()) {
					case Cell.CELL_TYPE_NUMERIC : 
						Double d = cell.getNumericCellValue();
						// intValue truncates toward zero: 3.7 gives "3", -2.5 gives "-2", and
						// numbers outside int range clamp to the int limits. A date cell comes out
						// as its day number.
						value = String.valueOf(d.intValue()); //convert to string and drop any decimal
						break;
					case Cell.CELL_TYPE_STRING : 
						value = cell.getStringCellValue();
						break;
					case Cell.CELL_TYPE_FORMULA : 
						value = cell.getCellFormula(); 
						break;
					default :
						value = null;
						break;	
					}
					
					int colIndex = cell.getColumnIndex();
					// Cells to the right of the last header or under a blank header are logged at
					// debug level and otherwise ignored.
					if (colIndex < headers.size() && headers.get(colIndex) != null) {
						// Empty strings are not stored, and each run of newlines becomes one
						// space, so "a\n\nb" is stored as "a b". Two columns with the same header
						// write to the same key, and the one read last wins.
						if (value != null && value.length() > 0) {
							resourceInstance.put(headers.get(cell.getColumnIndex()), value.replaceAll("\\n{1,}", " ").trim());
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Cell without column header; Value: " + value);
						}
					}
				}
				// A row that stored no value adds nothing, so the list can be shorter than the
				// number of rows scanned.
				if (!resourceInstance.isEmpty()) {
					resourceList.add(resourceInstance);
				} 
			}
		}
		return resourceList;
	}
	
	/**
	 * A row counts as blank when it is absent, when it has no cells at all, or when every cell it
	 * holds is of blank type.
	 */
	public static boolean isBlankRow(Row row) {
		if (row == null) {
			return true;
		}
		Iterator<Cell> cellIter = row.cellIterator();
		while (cellIter.hasNext()) {
			Cell cell = cellIter.next();
			if (cell.getCellType() != Cell.CELL_TYPE_BLANK) {
				return false;
			}
		}
		return true;
	}
	
}
