/*
 * Turns a CSV table into ExtractedData rows keyed by column header. A File is first checked by
 * name and then read into a list of string arrays. The list feeds a CsvTemplateConfig, which reads
 * the header row and metadata columns while the extractor is built, so a misconfigured template
 * fails at construction. Each getData call walks the table again from the configured start row,
 * skipping blank rows and blank cells, and maps each header to the cell's sanitized value split on
 * semicolons.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ETLFormat;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.utilities.EIFileException;
import org.dorrorix.utilities.EIFileUtilities;

/**
 * converts a csv file to a map of columns (key) and lists of values (values)
 */
public class CsvExtractor implements Extractor {
	
	private static final Log logger = LogFactory.getLog(CsvExtractor.class);
	
	/**
	 * Rows in file order, with row 0 holding the headers; it is kept so each getData call can walk
	 * it again.
	 */
	private final List<String[]> table;
	private final CsvTemplateConfig config;
	
	public CsvExtractor(File file) throws ETLException {
		this(openCsvFile(file));
	}
	
	public CsvExtractor(List<String[]> table) {
		this.table = table;
		// Building the config may throw ETLException for missing or duplicate headers, missing
		// metadata columns, or missing required keys.
		this.config = new CsvTemplateConfig(table);	
	}
	
	/**
	 * Read data into rows (list of hash map entries)
	 * @return extracted data
	 */
	private ExtractedData process() {
		ExtractedData data = new ExtractedData();
		Integer startRow = config.getStartRow();
		// startRow is a zero-based list index, so a start row of 5 skips table entries 0 to 4.
		for (int i=startRow; i<table.size(); i++) {
			String[] row = table.get(i);
			if (this.isBlankRow(row)) {
				continue; //if blank row, move on
			}
			Map<String, PropertyValues> extractedRow = new HashMap<String, PropertyValues>();
			
			for (int colIndex=0; colIndex<row.length; colIndex++) {
				//if the value is blank, then move on without processing
				String cell = row[colIndex];
				if (cell == null || cell.trim().isEmpty()) {
					continue;
				}
				if (!config.isColumnHeaderEmpty(colIndex)) {
					if (cell != null && !cell.isEmpty()) {
						String sanitizedValue = ETLUtils.sanitize(cell);
						if (!sanitizedValue.isEmpty()) {
							// A cell such as "a;b" yields two values, and PropertyValues sanitizes
							// each part again.
							PropertyValues propertyValue = new PropertyValues(sanitizedValue.split(";"));
							// Each header maps to a single column, so within a row a key is put at
							// most once.
							extractedRow.put(config.getHeader(colIndex), propertyValue);
						}
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("Cell without column header; Value: " + cell);
				}
			}
			// Rows whose only content lies in columns without headers are dropped, so
			// ExtractedData indexes need not match table indexes.
			if (!extractedRow.isEmpty())
				data.addRow(extractedRow);
		}
		
		return data;
	}
	
	/**
	 * For a CSV file, there is only one tab.
	 * @return the extracted rows, starting at the configured start row
	 */
	@Override
	public ExtractedData getData() {
		return process();
	}
	
	@Override
	public String getRootType() {
		return config.getRootType();
	}
	
	@Override
	public String getTemplateIdentifier() {
		return config.getTemplateIdentifier();
	}
	
	private static List<String[]> openCsvFile (File file) throws ETLException {
		String fileName = file.getName();
		if (fileName == null || fileName.length() == 0) {
			throw new ETLException(ETLException.ETLExceptionType.fileProblem, "file name is null or empty"); 
		}
		// The extension is the text after the last dot, so "data.backup.csv" is checked as "csv".
		if (fileName.contains(".") && ETLFormat.csv.isSupportedExtension(fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()))) {
			// Names starting with "~$" are rejected even when the extension is supported.
			if (fileName.startsWith("~$")) {
				throw new ETLException(ETLException.ETLExceptionType.fileProblem, "file doesn't look like a valid file - " + fileName);
			}
			List<String[]> table;
			try {
				table = EIFileUtilities.readQuotedCsvAsList(file.getPath()); 
			} catch (EIFileException e) {
				// Read failures are wrapped, with the EIFileException kept as the cause.
				throw new ETLException("Unable to open file.", e);
			}
			return table;
		} else {
			throw new ETLException(ETLException.ETLExceptionType.fileProblem, "file name does not have a valid extension - " + fileName);
		}
	}
	
	/**
	 * A null row, or one whose cells are all null or whitespace, counts as blank.
	 */
	private boolean isBlankRow(String[] row) {
		if (row != null) {
			for (String cell:row) {
				if (cell != null && !cell.trim().isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}
}
