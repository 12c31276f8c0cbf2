package org.dorrorix.datatools.etl.toolkit.extract;

/**
 * Gives access to the data rows of a template together with the template's identifier and root
 * type.
 */
public interface Extractor {
	
	/**
	 * returns identifier for this template
	 * @return
	 */
	public String getTemplateIdentifier();
	
	/**
	 * get extracted data
	 * @return list of extracted rows
	 */
	public ExtractedData getData();
	
	/**
	 * returns the eagle-i type that this template was instantiated to represent
	 * @return
	 */
	public String getRootType();
}
