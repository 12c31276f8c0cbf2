package org.dorrorix.datatools.etl.server.extractor.parsers.excelparsers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.dorrorix.datatools.etl.server.extractor.parsers.Data;
import org.dorrorix.datatools.etl.server.extractor.parsers.EIFileParser;
import org.dorrorix.datatools.etl.server.extractor.parsers.MapFileConfiguration;
import org.dorrorix.datatools.excel.ExcelParserException;
import org.dorrorix.datatools.excel.ExcelUtils;

public class ExcelFileParser extends EIFileParser<Map<String, Data>> {

	private static Logger logger = Logger.getLogger(ExcelFileParser.class);
	private static String FORM_VERSION_STRING = "FORM VERSION";
	private final Workbook excelWorkbook;
	private final Map<String, Integer> numberOfRowsReadFromTabs = new HashMap<String, Integer>();
	private String mapsParentDirecotryPath;
	private String[] globalColumnsOrderInExcel;
	private String[] globalColumnsOrderInCSV;
	private boolean globalColumns;
	private Sheet LAB_SHEET;

	private final ExcelFileMetaData fileMetaData = new ExcelFileMetaData();

	/**
	 * Builds sheet metadata for every visible tab up front. This runs before parse reads the
	 * configuration, so globalColumns is still false here.
	 */
	public ExcelFileParser(File excelFile) {
		excelWorkbook = getWorkbookOfExcel(excelFile);
		for (int sheetNum = 0; sheetNum <= excelWorkbook.getNumberOfSheets() - 1; sheetNum++) {
			if (!excelWorkbook.isSheetHidden(sheetNum)) {//if the excel tab is hidden there is no need to read it so ignore it
				Sheet sheet = excelWorkbook.getSheetAt(sheetNum);
				String sheetName = sheet.getSheetName();
				try {
					fileMetaData.sheetNameToSheetMetaData.put(sheetName,
							readSheetMetaData(sheet));
				} catch (ParseException e) {
					logger.error("parse exception for the sheet" + sheetName);
					logger.info("ignoring the sheet " + sheetName);
				}
			}
		}

	}

	/**
	 * @param mapsParentDirectoryPath the folder holding one map directory per form version
	 */
	public ExcelFileParser(File excelFile, String mapsParentDirectoryPath) {
		this(excelFile);
		this.mapsParentDirecotryPath = mapsParentDirectoryPath;
	}

	/**
	 * Unlike parse, this includes hidden sheets.
	 */
	public List<Sheet> getSheets() {
		List<Sheet> listToReturn = new ArrayList<Sheet>();
		for (int i = 0; i < excelWorkbook.getNumberOfSheets(); i++) {
			listToReturn.add(excelWorkbook.getSheetAt(i));
		}
		return listToReturn;
	}

	public FileMetaData getFileMetaData() throws ParseException {
		return fileMetaData;
	}

	/**
	 * returns a map of the upper cased tab name to the data read from that
	 * tab, for every visible tab configured in the map directory
	 * 
	 * @throws IOException
	 * @throws ParseException
	 * @throws ConfigurationException
	 * 
	 */
	@Override
	public Map<String, Data> parse(File mapDirectory)
			throws ConfigurationException, IOException, ParseException {

		Map<String, Data> ExcelTabNameToTabDataMap = new HashMap<String,Data>();
		LAB_SHEET = getLabSheet();
		ExcelFileMetaData fileMetaData = (ExcelFileMetaData) getFileMetaData();
		readConfigPropertiesOfFile(mapDirectory.getPath());
		// Global columns are only switched on when the Excel order lists more than one name.
		if(globalColumnsOrderInExcel != null && (globalColumnsOrderInExcel.length > 1)){
		 globalColumns = true;
		}
		HashMap<String, String> globalColumnsHash = new HashMap<String, String>();
		String[] configuredTabToProcess = MapFileConfiguration.getOrderofMapFiles(mapDirectory.getPath());
		for (int sheetNum = 0; sheetNum <= excelWorkbook.getNumberOfSheets()-1; sheetNum++) {
			if (!excelWorkbook.isSheetHidden(sheetNum)) {//if the excel tab is hidden there is no need to read it so ignore it
			Sheet sheet = excelWorkbook.getSheetAt(sheetNum);
			String sheetName = sheet.getSheetName();
			boolean isConfiguredSheet = false;
			for(String configuredTab : configuredTabToProcess){
				// Tab names match the configured map files case-insensitively.
				if(configuredTab.equalsIgnoreCase(sheetName)){
					isConfiguredSheet = true; 
				}
			}
			if(isConfiguredSheet){
			SheetMetaData sheetMetaData = fileMetaData
					.getSheetMetaData(sheetName);
			if(sheet == null){
				logger.info(sheetName + " is not present in excel tab ...continuing onto next tab");
			}else{
			logger.info("Reading " + sheet.getSheetName());
			int rowcount = sheet.getLastRowNum();
			// getLastRowNum is zero-based, so 0 means at most one row, and the tab is skipped.
			if(rowcount == 0){
				logger.info("no Rows in sheet...ignoring");
			}else{
		    // Without a second row the tab is skipped and not recorded in either result map. Its
		    // last cell number caps how many cells are read from every row.
		    if(sheet.getRow(1) != null){
			 int colcount = sheet.getRow(1)
					.getLastCellNum();
			double startRow = 0;
			 double endRow = 0;
			 double rowheadStart = 0;
			startRow = 0;
			endRow = sheet.getLastRowNum() + 1;
			TabConfigProperites properties = readConfigPropertiesForTab(sheet, mapDirectory.getPath());
			startRow = properties.getStartRow();
           // Each tab holds pairs of {column name, value} in a table whose row count grows as
           // non-blank rows are added.
           Data tabData = new Data(1, colcount + 4);
            if(globalColumns && !sheet.getSheetName().equalsIgnoreCase("lab")){
            // Other tabs are shifted right by the global column count, so the table needs that
            // many extra columns.
            tabData.setColumnCount(tabData.getColumnCount() + globalColumnsOrderInCSV.length+1);
            }
			// The configured startrow is one-based and POI rows are zero-based, e.g. startrow 3
			// reads row index 2.
			startRow = startRow -1;
			int rowCount = 0;
			while(startRow <= endRow - 1){
				Row row = sheet.getRow((int) startRow);
				if(row == null){
					startRow = startRow + 1;
					continue;
				}
				// check first whether the row is blank or not...
				if(ExcelUtils.isBlankRow(row)){
					startRow = startRow + 1 ;
					continue;
				}
				// rowCount only advances for non-blank rows, so table rows stay contiguous while
				// sheet rows may have gaps.
				tabData.setRowCount(rowCount+1);
				Iterator<Cell> cellIter = row.cellIterator();
				int colNum = 0;
				int tempLoop = 0;
				while (cellIter.hasNext() && tempLoop < colcount) {
					Cell cell = cellIter.next();
					//adding the global column or intializing it only in LAB tab
					if (sheet.getSheetName().equalsIgnoreCase("lab")
							&& globalColumns 
							&& tempLoop <= (globalColumnsOrderInExcel.length - 1)){
						globalColumnsHash.put(
								globalColumnsOrderInExcel[tempLoop],
								cell.getStringCellValue());

					}
					
					int rowNum = rowCount;

					// adding the offset of the global columns to the column
					// number; it is removed again while evaluating the column
					// name for the cell.
					if (globalColumns
							&& rowNum >= 0
							&& globalColumnsOrderInExcel[0] != null
							&& !sheet.getSheetName().equalsIgnoreCase(
									"lab")) {
						// E.g. with 2 global columns, the cell at index 3 lands in table column 5,
						// leaving columns 0 and 1 for the global values.
						colNum = cell.getColumnIndex()
								+ globalColumnsOrderInCSV.length;
					} else{ 
						colNum = cell
								.getColumnIndex();
					}
					String columnName = evaluateColumnNameWhenGolobalColumnPreset(
							colNum, sheetMetaData);
					addCell(tabData,
							cell, rowNum, colNum, columnName);
					tempLoop++;
				}
				// add the global columns to other tab as well
				addGlobalColumnsToRow(globalColumnsHash,sheetMetaData, 0, tabData, (int)startRow, rowCount);
				startRow = startRow + 1;
				rowCount = rowCount + 1;
			}
	    	// The row count is keyed by the original tab name, while the returned map uses the
	    	// upper-cased name.
	    	numberOfRowsReadFromTabs.put(sheet.getSheetName(), rowCount);
	    	ExcelTabNameToTabDataMap.put(sheet.getSheetName().toUpperCase(), tabData);
	    	
			} 
			}
		}
		}
		}
	    }
		return ExcelTabNameToTabDataMap;
	}

	public Sheet getLabSheet() {
		return excelWorkbook.getSheet("lab");
	}

	// adds the global columns at the start of the row for tabs other than LAB
	private void addGlobalColumnsToRow(
			HashMap<String, String> globalColumnsHash,
			SheetMetaData sheetMetaData, int rowheadStart, Data tabData,
			int startRow, int rowCount) throws UnsupportedEncodingException {
		//check for all Tabs other than LAB in excel and only when global columns are preset
		if (globalColumns
				&& globalColumnsOrderInExcel[0] != null
				&& !sheetMetaData.getSheetName().equalsIgnoreCase("lab")) {
			// A row at sheet index 0 is treated as the header, so the CSV names themselves are
			// written as the values.
			if (startRow == rowheadStart
					&& globalColumnsOrderInExcel.length > 0) {// adding the global columns at
													// header column
				int y = 0;
				for (String globalValue : globalColumnsOrderInCSV) {
					addCell(tabData, globalValue, rowCount, y, globalValue);			
					if (logger.isDebugEnabled()) {
						logger.debug("adding global row at " + rowCount
								+ " and column" + y + "the value is "
								+ globalValue);
					}
					y++;
				}
			} else if (startRow > rowheadStart
					&& globalColumnsHash != null) {
				int y = 0;
				for (String strColumn : globalColumnsOrderInCSV) {
					// Values are looked up by the Excel order name at the CSV name's position. A tab
					// read before the lab tab finds no value and throws here.
					addCell(tabData,
							globalColumnsHash.get(globalColumnsOrderInExcel[y]).toString(), rowCount, y, strColumn);
					logger.debug("adding global row at " + rowCount
							+ " and column" + y + "the value is " + strColumn);
					y++;
				}
			}
		}
	}

	private Workbook getWorkbookOfExcel(File excelFile) {
		try (FileInputStream in = new FileInputStream(excelFile)) {
			return WorkbookFactory.create(in);
		} catch (FileNotFoundException e) {
			throw new ExcelParserException(e);
		} catch (InvalidFormatException e) {
			logger.error("Expecting an Excel file.." + e + "Ignoring....");
			throw new ExcelParserException(e);
		} catch (IOException e) {
			logger.error("IOExpecting an Excel file.." + e + "Ignoring....");
			throw new ExcelParserException(e);
		}
	}

	/*
	 * the name of the map directory is the combination of the FORM VERSION and
	 * FORM VERSION VALUE e.g. template_animal_0.0
	 */
	@Override
	protected String readMapDirectoryPathFromFile() throws ParseException {
		return readMapDirectoryPathFromFile(getLabSheet());
	}

	private String readMapDirectoryPathFromFile(Sheet sheet)
			throws ParseException {
		// E.g. the form version "template_animal_0.0" gives "<parent>/template_animal_0.0".
		String mapDirectoryPath = mapsParentDirecotryPath + "/" + getFormVersion(sheet);
		try {
			File parentDirectory = new File(mapsParentDirecotryPath + "/").getCanonicalFile();
			File mapDirectory = new File(mapDirectoryPath).getCanonicalFile();
			// The form version comes from sheet content. The resolved directory must lie strictly
			// inside the parent, so names like ".." are rejected.
			if (mapDirectory.equals(parentDirectory)
					|| !mapDirectory.toPath().startsWith(parentDirectory.toPath())) {
				throw new ParseException("Form version does not name a map directory: " + mapDirectoryPath, 0);
			}
		} catch (IOException e) {
			throw new ParseException("Map directory path could not be resolved: " + mapDirectoryPath, 0);
		}
		return mapDirectoryPath;
	}

	/*
	 * uses the text before FORM VERSION in the header cell, lower cased, merged
	 * with the first non-empty value found below the header row from that
	 * column onwards
	 */
	public String getFormVersion(Sheet sheet) throws ParseException {
		String mapDirectoryName = "";
		String mapDirectoryVersion = "";
		boolean formVersionColumnFound = false;
		Row headerow = getHeaderRow(sheet);
		Iterator<Cell> cellIter = headerow.cellIterator();
		int cellNum = 0;
		while (cellIter.hasNext()) {
			Cell cell = cellIter.next();
			// cellNum counts the cells the iterator returns rather than column indexes. It
			// therefore matches the value row only when the header cells start at column 0 with no
			// gaps.
			if (cell.getStringCellValue().contains(FORM_VERSION_STRING)) {
				mapDirectoryName = cell.getStringCellValue()
						.split(FORM_VERSION_STRING)[0].toLowerCase().trim();
				formVersionColumnFound = true;
			}
			// form version string found and the value of the column iterator is
			// having column number of the form version column
			if (formVersionColumnFound) {
				Row valueRow = sheet.getRow(headerow.getRowNum() + 1);
				Cell valuecell = valueRow.getCell(cellNum);
				// This scans rightward from the FORM VERSION column to the first non-empty value.
				// If none is found, the result ends in "_".
				if (!valuecell.getStringCellValue().equals("")) {
					mapDirectoryVersion = valuecell.getStringCellValue()
							.toLowerCase();
					break;
				}
			}
			cellNum++;
		}
		return mapDirectoryName + "_" + mapDirectoryVersion;
	}

	private Row getHeaderRow(Sheet sheet) throws ParseException {
		double startRow;
		double endRow;
		// looking for the header row from the first row of every excel
		// assumption is columns are going to lie in one row in x axis
		startRow = 0;
		endRow = sheet.getPhysicalNumberOfRows();

		for (double k = startRow; k <= endRow - 1; k++) {
			Row row = sheet.getRow((int) k);
			if (row == null)
				continue;
			Iterator<Cell> cellIter = row.cellIterator();

			while (cellIter.hasNext()) {
				Cell cell = cellIter.next();
				// Only string cells are checked. The first row containing "FORM VERSION" is the
				// header, and a missing header throws.
				if ((cell.getCellType() == Cell.CELL_TYPE_STRING)
						&& (cell.getStringCellValue()).contains(
								FORM_VERSION_STRING)) {
					return row;
				}
			}
		}
		throw new ParseException("Header row not found in this Excel File", 0);
	}

	/*
	 * reads the header row of the sheet into the column name to number and
	 * column number to name maps of the sheet metadata
	 */
	public SheetMetaData readSheetMetaData(Sheet sheet)
			throws ParseException {
		
		// Column numbers start at 1 and follow iteration order. Global column names take the first
		// numbers.
		int i = 1;
		Map<String, Integer> columnNameToNumberMap = new HashMap<String, Integer>();
		Map<Integer, String> columnNumberToNameMap = new HashMap<Integer, String>();
		SheetMetaData sheetMetaData = new SheetMetaData();
		// adding global columns to every tab
		if (globalColumns
				&& !sheet.getSheetName().equalsIgnoreCase("lab")) {
			for (String globalColumnName : globalColumnsOrderInCSV) {
				columnNameToNumberMap.put(globalColumnName, i);
				i++;
			}
		}

		// writing all the other columns which are to be picked up as row one of
		// the file
		Row headerow = getHeaderRow(sheet);
		Iterator<Cell> cellIter = headerow.cellIterator();
		while (cellIter.hasNext()) {
			Cell cell = cellIter.next();
			// A repeated header name keeps only the number of its last occurrence.
			columnNameToNumberMap.put(cell.getStringCellValue(), i);
			columnNumberToNameMap.put(i, cell.getStringCellValue());
			i++;
		}
		sheetMetaData.columnNameToColumnNumberMap = columnNameToNumberMap;
		sheetMetaData.columnNumberToColumnNameMap = columnNumberToNameMap;
		sheetMetaData.sheetName = sheet.getSheetName();

		return sheetMetaData;
	}

	protected void readConfigPropertiesOfFile(String mapDirectoryPath)
			throws IOException, ConfigurationException {
		Map<String, String> rowConfigMap = ExcelTemplateConfiguration
				.getFormatingInfoOfFile(mapDirectoryPath);
		String order = rowConfigMap.get("order");
		if (rowConfigMap.get("globalcolumnsorderinexcel") != null) {
			// Multiple names are separated by '#', e.g. "a#b" gives two global columns.
			globalColumnsOrderInExcel = rowConfigMap.get(
					"globalcolumnsorderinexcel").split("#");
		}
		if (rowConfigMap.get("globalcolumnsorderintoCSV") != null) {
			globalColumnsOrderInCSV = rowConfigMap.get(
					"globalcolumnsorderintoCSV").split("#");
		}
	}

	protected TabConfigProperites readConfigPropertiesForTab(Sheet sheet,
			String mapDirecotryPath) throws ConfigurationException {
		Map<String, String> rowConfigMap = ExcelTemplateConfiguration
				.getFormatingInfoOfRow(mapDirecotryPath, sheet.getSheetName());
		// startrow must be present and an integer, otherwise parseInt throws
		// NumberFormatException.
		int startRow = Integer.parseInt(rowConfigMap.get("startrow"));
		return new TabConfigProperites(startRow, sheet.getSheetName());

	}

	private class TabConfigProperites {
		int startRow;
		String tabName;

		TabConfigProperites(int startRow, String tabName) {
			this.startRow = startRow;
			this.tabName = tabName;
		}

		public int getStartRow() {
			return startRow;
		}

		public String getTabName() {
			return tabName;
		}
	}

	private void addCell(DefaultTableModel tableModel, Cell cell, int rowNum,
			int colNum, String columnName) throws UnsupportedEncodingException {
		// A formula cell is read by the type of its cached result.
		int cellType = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		if (cellType == Cell.CELL_TYPE_STRING) {
			addCell(tableModel, cell.getStringCellValue(), rowNum, colNum,
					columnName);
		} else if (cellType == Cell.CELL_TYPE_BOOLEAN) {
			addCell(tableModel, String.valueOf(cell.getBooleanCellValue()), rowNum, colNum,
					columnName);
		} else if (cellType == Cell.CELL_TYPE_NUMERIC) {
			// Numeric values are written in full, e.g. 2009.0 gives "2009" and 3.7 stays "3.7".
			// Blank and error cells are not written.
			addCell(tableModel, NumberToTextConverter.toText(cell.getNumericCellValue()), rowNum,
					colNum, columnName);
		}
	}

	private void addCell(DefaultTableModel tableModel, String cellValue,
			int rowNum, int colNum, String columnName)
			throws UnsupportedEncodingException {
		// removing the _x..._ escape sequences from the value
		String columnValue = new String(cellValue.replaceAll("_x[^_]*?_", "")
				.getBytes("utf-8"), "utf-8");
		if (logger.isDebugEnabled())
			logger.debug("adding in the cell column name = " + columnName
					+ "  " + "column value = " + columnValue);
		// Runs of whitespace in the name become one underscore, e.g. " Lab  Name " becomes
		// "Lab_Name".
		String[] cellData = { columnName.trim().replaceAll("\\s+", "_"),
				columnValue };
		tableModel.setValueAt(cellData, rowNum, colNum);
	}

	private String evaluateColumnNameWhenGolobalColumnPreset(int colNum,
			SheetMetaData sheetMetaData) {
		int keyTofetchColumnNameFromMap = 0;
		if (!sheetMetaData.getSheetName().equalsIgnoreCase("lab")
				&& globalColumns) {
			// This undoes the shift from parse: with 2 global columns, colNum 5 gives key 3. The
			// +1 then converts to the one-based header numbering, selecting header 4.
			keyTofetchColumnNameFromMap = Math.abs(colNum
					- globalColumnsOrderInCSV.length);
		} else {
			keyTofetchColumnNameFromMap = colNum;
		}
		return sheetMetaData
				.getColumnNameByColumnNumber(keyTofetchColumnNameFromMap + 1);
	}

	public Map<String, Integer> getNumberOfRowsReadFromTabs() {
		return numberOfRowsReadFromTabs;
	}

	public FileMetaData getMetaData() {
		return fileMetaData;
	}

	public class ExcelFileMetaData implements FileMetaData {

		/**
		 * Keyed by the exact sheet name. Only visible tabs whose header row was found are present.
		 */
		private final Map<String, SheetMetaData> sheetNameToSheetMetaData = new HashMap<String, SheetMetaData>();

		public SheetMetaData getSheetMetaData(String sheetName) {
			return sheetNameToSheetMetaData.get(sheetName);
		}

	}

	public class SheetMetaData {

		private Map<String, Integer> columnNameToColumnNumberMap;
		private Map<Integer, String> columnNumberToColumnNameMap;
		private String sheetName;

		public int getColumnNumberByColumnName(String columnName) {
			// Unboxing throws NullPointerException for a name that is not in the header.
			return columnNameToColumnNumberMap.get(columnName);
		}

		public Map<String, Integer> getMapofColumnNameAndNumber() {
			return columnNameToColumnNumberMap;
		}

		public Map<Integer, String> getColumnNumberToColumnNameMap() {
			return columnNumberToColumnNameMap;
		}

		public String getColumnNameByColumnNumber(Integer columnNumber) {
			return columnNumberToColumnNameMap.get(columnNumber);
		}

		public String getSheetName() {
			return sheetName;
		}
	}

}
