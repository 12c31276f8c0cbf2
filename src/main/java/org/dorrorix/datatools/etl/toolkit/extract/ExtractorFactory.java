/*
 * Picks an extractor by file format. The one-argument form takes the format from the text after
 * the last dot in the file name. The two-argument form maps excel to ExcelExtractor and csv to
 * CsvExtractor, and throws ETLException for any other format.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.io.File;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ETLFormat;

public class ExtractorFactory {

	/**
	 * Only static methods; the class is never instantiated.
	 */
	private ExtractorFactory () {
		
	}
	
	public static Extractor getExtractor (File file) {
		ETLFormat format = ETLFormat.getFormat(getFileExtension(file));
		return getExtractor(file, format);
	}
	
	public static Extractor getExtractor (File file, ETLFormat format) {
		if (format == ETLFormat.excel) {
			return new ExcelExtractor(file);
		} else if (format == ETLFormat.csv) {
			return new CsvExtractor(file);
		} else {
			throw new ETLException(file.getName() + " is not supported yet.");
		}
	}

	private static String getFileExtension(File file) {
		String fileName = file.getName();
		if (!fileName.contains(".")) {
			throw new ETLException("Unabe to determine file type, need an extension.");
		}
		// For "a.b.xlsx" this returns "xlsx".
		return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	}	
}
