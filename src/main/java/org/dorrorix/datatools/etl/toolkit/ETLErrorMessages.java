/*
 * Holds fixed error texts for failed map lookups; NO_MAP_FILE ends with a colon and space because
 * the orchestrator appends the map file's name to it.
 */
package org.dorrorix.datatools.etl.toolkit;

/**
 * Constant values for error messages used in ETL processing.
 */
public class ETLErrorMessages {
	public static final String NO_MAP_NAME = 
		"Unable to determine name of map file for template." +
		" Check the metadata column of your template and make sure the property" +
		" dorrorix.etl.template.id is specified. Note that the metadata column may be hidden. " +
		"Sample value of the id property - make sure there are no spaces: dorrorix.etl.template.id=journal_article_ont_v1.8.3.1";
	
	public static final String NO_MAP_FILE = 
		"Unable to find map with file name: ";
}
