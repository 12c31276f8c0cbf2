/*
 * Reads template configuration from a CSV table for TemplateConfig, whose constructor maps the
 * headers first, then checks that both metadata columns exist, then reads table metadata and
 * template metadata. Row 0 is mapped to normalized headers in both directions by column index.
 * Each metadata column is read downward from PROP_START_ROW until a stop condition is met.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.utils.ETLUtils;

public class CsvTemplateConfig extends TemplateConfig<List<String[]>> {
	
	/**
	 * All parsing runs through the superclass constructor, which may throw ETLException.
	 */
	public CsvTemplateConfig(List<String[]> tab) throws ETLException {
		super(tab);
	}

	@Override
	protected List<String> extractTemplateMetadata(List<String[]> table) {
		// The column is known to exist because verifyMetadataColumns runs before this step; the
		// Integer is unboxed in the comparisons below.
		Integer templateMetadataColumn = this.getColumnNumber(TEMPLATE_METADATA_HEADER);
		List<String> properties = new ArrayList<String>();
		// Metadata starts at PROP_START_ROW and ends at the first null row, row shorter than the
		// metadata column or empty cell, not at the end of the table.
		for (int i=PROP_START_ROW; i<table.size(); i++) {
			String[] row = table.get(i);
			if (row == null || row.length <= templateMetadataColumn) {
				break;
			}
			String cell = row[templateMetadataColumn];
			if (cell == null || cell.trim().isEmpty()) {
				break;
			} else {
				properties.add(cell.trim());
			}
		}
		return properties;
	}

	@Override
	protected void populateHeaderAndColumnMaps(List<String[]> table) {
		// Requires a non-empty table; with an empty list, get(0) throws IndexOutOfBoundsException.
		String[] headerRow = table.get(0);
		if (!this.isBlankRow(headerRow)) {
			for (int i=0; i<headerRow.length; i++) {
				String cell = headerRow[i];
				if (cell != null && !cell.trim().isEmpty()) {
					// Duplicate detection and later lookups compare normalized forms, so two cells
					// that normalize alike count as duplicates.
					String header = ETLUtils.normalizeHeader(cell);
					if (this.headersToColumns.keySet().contains(header)) {
						throw new ETLException(ETLException.ETLExceptionType.templateMisconfiguration, "duplicate header: " + header);
					}
					// Blank header cells get no entry, so isColumnHeaderEmpty reports their column
					// as empty and the extractor ignores data under it.
					this.columnsToHeaders.put(i, header);
					this.headersToColumns.put(header, i);
				}
			}
		} else {
			throw new ETLException(ETLException.ETLExceptionType.templateMisconfiguration, "the table is missing its headers. ");
		}	

	}

	@Override
	protected List<String> extractTableMetadata(List<String[]> table) {
		List<String> properties = new ArrayList<String>();
		Integer tableMetadataColumn = this.getColumnNumber(TABLE_METADATA_HEADER);
		for (int i=PROP_START_ROW; i<table.size(); i++) {
			String[] row = table.get(i);
			if (row == null || row.length <= tableMetadataColumn) {
				break;
			}
			String cell = row[tableMetadataColumn];
			if (cell == null || cell.trim().isEmpty()) {
				break;
			} 
			// Unlike the template metadata, these cells are stored untrimmed; TemplateConfig trims
			// the key and value after splitting on "=".
			properties.add(cell);
		}
		return properties;
	}
	
	/**
	 * Same test as in CsvExtractor: a null row, or one whose cells are all null or whitespace, is
	 * blank.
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
