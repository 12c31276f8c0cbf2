package org.dorrorix.datatools.etl.server.extractor.parsers.excelparsers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.dorrorix.datatools.etl.server.extractor.parsers.MapFileConfiguration;

/**
 * How a workbook is laid out, from the map directory's configuration file (see
 * {@link MapFileConfiguration}): keys without a dot hold the whole file ("order",
 * "globalcolumnsorderinexcel", "globalcolumnsorderintoCSV"), keys "TAB.name" one tab (e.g.
 * "SERVICE.startrow", the one-based row where its data starts; the tab name ignoring case).
 */
public class ExcelTemplateConfiguration {

	public static Map<String, String> getFormatingInfoOfFile(String mapDirectoryPath)
			throws IOException, ConfigurationException {
		Map<String, String> info = new HashMap<String, String>();
		PropertiesConfiguration configuration = MapFileConfiguration.read(mapDirectoryPath);
		for (Iterator<String> keys = configuration.getKeys(); keys.hasNext();) {
			String key = keys.next();
			// Any dot makes a key tab-level, so it never appears among the file-wide entries.
			if (key.indexOf('.') < 0) {
				info.put(key, configuration.getString(key));
			}
		}
		return info;
	}

	public static Map<String, String> getFormatingInfoOfRow(String mapDirectoryPath, String sheetName)
			throws ConfigurationException {
		Map<String, String> info = new HashMap<String, String>();
		PropertiesConfiguration configuration = MapFileConfiguration.read(mapDirectoryPath);
		for (Iterator<String> keys = configuration.getKeys(); keys.hasNext();) {
			String key = keys.next();
			int dot = key.lastIndexOf('.');
			// The split is at the last dot, so "A.B.startrow" belongs to tab "A.B" with field
			// "startrow". Keys that start with a dot are skipped. When two keys differ only in the
			// case of the tab name, they fill the same field, and the later one in iteration order
			// wins.
			if (dot > 0 && key.substring(0, dot).equalsIgnoreCase(sheetName)) {
				info.put(key.substring(dot + 1), configuration.getString(key));
			}
		}
		return info;
	}
}
