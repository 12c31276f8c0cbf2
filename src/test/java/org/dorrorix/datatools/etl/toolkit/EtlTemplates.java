/*
 * Builds the row layout of an ETL instrument template (header row, blank and metadata rows, then
 * data) and writes it once as a CSV file and once as an XLSX sheet. main takes the output folder
 * and the template id, passes each data set through rows, then hands the result to writeCsv or
 * writeXlsx. HEADERS fixes the column count for both.
 */
package org.dorrorix.datatools.etl.toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes example instrument templates (ETL inputs) for the map "instrument_ont_v&lt;version&gt;":
 * DIR/instruments.csv and DIR/instruments2.xlsx. Row 6 of the CSV names a lab without its type (the linked
 * resource cannot be looked up: the row fails); "LSM;Zeiss confocal" are two additional names.
 * Usage: EtlTemplates DIR TEMPLATE_ID
 */
public class EtlTemplates {

	/**
	 * Eleven columns; the last two hold the template-level and table-level metadata, which
	 * metadata fills by position.
	 */
	static final String[] HEADERS = { "INSTRUMENT NAME", "INSTRUMENT TYPE", "Additional name", "Website(s)", "MODEL NUMBER",
			"LOCATED IN", "LOCATED IN TYPE", "MANUFACTURER", "MANUFACTURER TYPE", "TEMPLATE_METADATA", "TABLE_METADATA" };

	static String[][] rows(String templateId, String[][] data) {
		// Five fixed rows come first, so three data rows give an array of eight; data rows are
		// copied by reference and are not padded to the header width.
		String[][] rows = new String[5 + data.length][];
		rows[0] = HEADERS;
		rows[1] = new String[HEADERS.length];
		rows[2] = metadata("dorrorix.etl.template.id=" + templateId,
				"dorrorix.etl.table.roottype=http://purl.obolibrary.org/obo/ERO_0000004");
		// The data is copied from index 5 on, the same number this startrow entry carries.
		rows[3] = metadata("", "dorrorix.etl.table.startrow=5");
		rows[4] = new String[HEADERS.length];
		System.arraycopy(data, 0, rows, 5, data.length);
		return rows;
	}

	private static String[] metadata(String template, String table) {
		String[] row = new String[HEADERS.length];
		row[HEADERS.length - 2] = template;
		row[HEADERS.length - 1] = table;
		return row;
	}

	static void writeCsv(File file, String[][] rows) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String[] row : rows) {
			for (int i = 0; i < HEADERS.length; i++) {
				// Each row is written with exactly HEADERS.length cells: missing or null cells
				// become empty, so a row of six values gets five empty trailing cells.
				String cell = i < row.length && row[i] != null ? row[i] : "";
				// Every cell is quoted and inner quotes are doubled, so a"b is written as "a""b";
				// commas or semicolons inside a value stay in one cell.
				text.append(i > 0 ? "," : "").append('"').append(cell.replace("\"", "\"\"")).append('"');
			}
			text.append("\n");
		}
		FileUtils.writeStringToFile(file, text.toString(), StandardCharsets.UTF_8);
	}

	static void writeXlsx(File file, String[][] rows) throws IOException {
		// The try closes both the workbook and the stream, also when writing fails.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Instruments");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				// Unlike the CSV, the width here is each row's own length, and null or empty cells
				// are left out, so blank rows come out as empty sheet rows at their own index.
				for (int c = 0; c < rows[r].length; c++) {
					if (rows[r][c] != null && !rows[r][c].isEmpty()) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			workbook.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		// mkdirs also creates missing parents; an existing folder is reused.
		dir.mkdirs();
		writeCsv(new File(dir, "instruments.csv"), rows(args[1], new String[][] {
				{ "Zeiss LSM 710", "Confocal microscope", "LSM;Zeiss confocal", "http://zeiss.example/lsm", "LSM710",
						"Imaging Core", "Core Laboratory", "Carl Zeiss", "Organization" },
				{ "FACSCalibur", "Flow cytometer", "", "", "", "Flow Lab" },
				{ "Bench scope", "microscope", "", "", "", "Imaging Core", "Core Laboratory" } }));
		writeXlsx(new File(dir, "instruments2.xlsx"), rows(args[1], new String[][] {
				{ "Leica SP8", "Confocal microscope", "", "", "SP8", "Imaging Core", "Core Laboratory" },
				{ "LSRFortessa", "Flow cytometer" } }));
	}
}
