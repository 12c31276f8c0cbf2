package org.dorrorix.datatools.etl.server.extractor.parsers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The configuration file of a map directory, {@value #CONFIGURATION_FILE}: key "order" lists the tabs
 * to read, comma-separated, in the order their maps are applied; the map of tab T is the file
 * T{@value #MAP_FILE_EXTENSION} (Turtle) in the same directory. Keys "T.name" are settings of tab T.
 */
public class MapFileConfiguration {

	public static final String CONFIGURATION_FILE = "template.properties";
	public static final String MAP_FILE_EXTENSION = ".ttl";

	public static String[] getOrderofMapFiles(String mapDirectoryPath) throws ConfigurationException {
		// Without an "order" key the result is empty and no tab is processed.
		String order = read(mapDirectoryPath).getString("order", "");
		List<String> tabs = new ArrayList<String>();
		// Entries are trimmed and blanks are dropped, so "lab, animal,," gives "lab" and "animal".
		for (String tab : order.split(",")) {
			if (!tab.trim().isEmpty()) {
				tabs.add(tab.trim());
			}
		}
		return tabs.toArray(new String[tabs.size()]);
	}

	public static File getMapFile(String mapDirectoryPath, String tabName) {
		// The tab name is used as given, case included.
		return new File(mapDirectoryPath, tabName + MAP_FILE_EXTENSION);
	}

	public static PropertiesConfiguration read(String mapDirectoryPath) throws ConfigurationException {
		PropertiesConfiguration configuration = new PropertiesConfiguration();
		// List splitting is off so that a comma-separated "order" stays one string, which is split
		// here.
		configuration.setDelimiterParsingDisabled(true);
		configuration.load(new File(mapDirectoryPath, CONFIGURATION_FILE));
		return configuration;
	}
}
