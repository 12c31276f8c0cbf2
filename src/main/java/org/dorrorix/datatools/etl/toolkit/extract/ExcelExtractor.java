/*
 * Turns the first sheet of an Excel workbook into ExtractedData rows keyed by column header. An
 * ExcelTemplateConfig built over that same sheet supplies the headers, start row, root type and
 * template identifier, and fails construction if the template is misconfigured. getData iterates
 * the sheet's rows from the start row. It converts each non-blank cell to text according to its
 * evaluated type, then sanitizes the text, splits it on semicolons and stores the result under the
 * column's header.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.datatools.etl.utils.ExcelUtils;

public class ExcelExtractor implements Extractor {
	
	private static final Log logger = LogFactory.getLog(ExcelExtractor.class);
	
	private final Workbook wb;
	private final ExcelTemplateConfig config;
	
	public ExcelExtractor(File file) throws ETLException {
		this(ExcelUtils.openWorkBook(file));
	}
	
	public ExcelExtractor(Workbook wb) {
		this.wb = wb;
		this.config = new ExcelTemplateConfig(wb);	
	}
	
	/**
	 * Read tab into rows (list of hash map entries)
	 * @param tab
	 * @return extracted data
	 * @throws ETLException
	 */
	@SuppressWarnings("resource")
	private ExtractedData processTab(Sheet tab) {
		// evaluateInCell below replaces each formula cell in the in-memory workbook with its
		// computed value, so reading changes the workbook.
		FormulaEvaluator evaluator = tab.getWorkbook().getCreationHelper().createFormulaEvaluator();
		ExtractedData data = new ExtractedData();
		Integer startRow = config.getStartRow();
		// Iterating a Sheet yields only rows that exist. getRowNum is zero-based, so a start row
		// of 5 skips rows 0 to 4.
		for (Row row : tab) {
			
			//if this is before start or which is empty, then continue
			if (row.getRowNum() < startRow || ExcelUtils.isBlankRow(row))
				continue;
			
			Map<String, PropertyValues> extractedRow = new HashMap<String, PropertyValues>();
			// Cell iteration likewise yields only cells that exist; blank cells can still appear
			// and are filtered next.
			for (Cell cell : row) {
				
				//if the cell lacks data or is blank, move on
				if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK)
					continue;
				
				String value; 
				switch (evaluator.evaluateInCell(cell).getCellType()) {
				case Cell.CELL_TYPE_BOOLEAN:
					// Booleans become "true" or "false".
					value = Boolean.toString(cell.getBooleanCellValue());
					break;
				case Cell.CELL_TYPE_NUMERIC:
					// Dates as the sheet shows them; other numbers in full, so 2009.0 gives "2009"
					// and 3.7 stays "3.7".
					value = DateUtil.isCellDateFormatted(cell) ? new DataFormatter().formatCellValue(cell)
							: NumberToTextConverter.toText(cell.getNumericCellValue());
					break;
				case Cell.CELL_TYPE_STRING:
					value = cell.getStringCellValue();
					break;
				case Cell.CELL_TYPE_FORMULA:
					value = cell.getCellFormula();
					break;
				// Other evaluated types, such as errors, give null, which the length check below
				// skips.
				default:
					value = null;
					break; 
				}

				// Columns with no header cell in row 0 are logged at debug level and ignored.
				int colIndex = cell.getColumnIndex();
				if (!config.isColumnHeaderEmpty(colIndex)) {
					if (value != null && value.length() > 0) {
						String sanitizedValue = ETLUtils.sanitize(value);
						if (sanitizedValue.length() > 0) {
							// As with CSV, "x;y" becomes two values.
							PropertyValues propertyValue = new PropertyValues(sanitizedValue.split(";"));
							extractedRow.put(config.getHeader(cell.getColumnIndex()), propertyValue);
						}
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("Cell without column header; Value: " + value);
				}
			}
			// Rows left empty after filtering are not added.
			if (!extractedRow.isEmpty())
				data.addRow(extractedRow);
		}
		return data;
	}
	
	/**
	 * Only the first sheet of the workbook is processed.
	 * @return extracted data
	 */
	@Override
	public ExtractedData getData() {
		// Index 0 is the same sheet ExcelTemplateConfig read its configuration from.
		return processTab(wb.getSheetAt(0));
	}
	
	@Override
	public String getRootType() {
		return config.getRootType();
	}
	
	@Override
	public String getTemplateIdentifier() {
		return config.getTemplateIdentifier();
	}	
}
