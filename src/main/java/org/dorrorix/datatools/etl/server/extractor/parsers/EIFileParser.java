package org.dorrorix.datatools.etl.server.extractor.parsers;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Reads a template file with the map directory that the file's own content (its form version) names.
 *
 * @param <T> what the file is read into
 */
public abstract class EIFileParser<T> {

	/**
	 * @return the map directory named by the file, to be given to {@link #parse(File)}
	 */
	public File getMapDirectory() throws ParseException {
		// The path is taken as read from the file; existence is not checked here.
		return new File(readMapDirectoryPathFromFile());
	}

	/**
	 * mapDirectory is expected to be the one returned by getMapDirectory.
	 */
	public abstract T parse(File mapDirectory) throws ConfigurationException, IOException, ParseException;

	protected abstract String readMapDirectoryPathFromFile() throws ParseException;
}
