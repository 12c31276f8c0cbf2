/*
 * Reads template configuration from the first sheet of a workbook for TemplateConfig, which maps
 * the headers first, then checks that both metadata columns exist, then reads table metadata and
 * template metadata. Header cells in row 0 are normalized and mapped in both directions by column
 * index. Each metadata column is read downward from PROP_START_ROW, taking trimmed string values
 * until a missing row or an empty or blank cell.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.datatools.etl.utils.ExcelUtils;

public class ExcelTemplateConfig extends TemplateConfig<Sheet> {
	
	public ExcelTemplateConfig(Workbook wb) throws ETLException {
		// Always the sheet at index 0, matching the sheet ExcelExtractor.getData reads.
		super( wb.getSheetAt(0) );
	}

	@SuppressWarnings("resource")
	@Override
	protected List<String> extractTemplateMetadata(Sheet tab) {
		Integer templateMetadataColumn = this.getColumnNumber(TEMPLATE_METADATA_HEADER);
		List<String> properties = new ArrayList<String>();
		// Integer.MAX_VALUE only caps the loop; the breaks below end it.
		for (int i=PROP_START_ROW; i<Integer.MAX_VALUE; i++) {
			// getRow returns null for a row that doesn't exist, so a gap in the sheet ends the
			// metadata list.
			Row row = tab.getRow(i);
			if (row == null) {
				break;
			}
			// getCell returns null for an absent cell under the default missing-cell policy, which
			// also ends the list.
			Cell cell = row.getCell(templateMetadataColumn);
			if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK || cell.getStringCellValue().length() == 0) {
				break;
			} else {
				properties.add(cell.getStringCellValue().trim());
			}
		}
		return properties;
	}

	@SuppressWarnings("resource")
	@Override
	protected void populateHeaderAndColumnMaps(Sheet tab) {
		// The column indexes recorded from this row are the ones ExcelExtractor looks up for each
		// data cell.
		Row headerRow = tab.getRow(0);
		if (!ExcelUtils.isBlankRow(headerRow)) {
			for (Cell cell : headerRow) {
				// Blank header cells leave their column unmapped, so data under it is ignored.
				if (cell != null && cell.getCellType() != Cell.CELL_TYPE_BLANK) {
					String header = ETLUtils.normalizeHeader(cell.getStringCellValue());
					if (this.headersToColumns.keySet().contains(header)) {
						throw new ETLException(ETLException.ETLExceptionType.templateMisconfiguration, "duplicate header: " + header);
					}
					this.columnsToHeaders.put(cell.getColumnIndex(), header);
					this.headersToColumns.put(header, cell.getColumnIndex());
				}
			}
		} else {
			throw new ETLException(ETLException.ETLExceptionType.templateMisconfiguration, "the following tab is missing its headers: " + tab.getSheetName());
		}
	}

	@SuppressWarnings("resource")
	@Override
	protected List<String> extractTableMetadata(Sheet tab) {
		List<String> properties = new ArrayList<String>();
		Integer tableMetadataColumn = this.getColumnNumber(TABLE_METADATA_HEADER);
		for (int i=PROP_START_ROW; i<Integer.MAX_VALUE; i++) {
			Row row = tab.getRow(i);
			if (row == null) {
				break;
			}
			Cell cell = row.getCell(tableMetadataColumn);
			if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK || cell.getStringCellValue().length() == 0) {
				break;
			} 
			// Unlike the CSV reader, this reader trims table metadata cells here.
			properties.add(cell.getStringCellValue().trim());
		}
		return properties;
	}
	
}
