package org.dorrorix.datatools.interim.cores;

import java.util.ArrayList;
import java.util.List;

/**
 * One mapping from a Cores3 spreadsheet to RDF. A CLASS mapping takes a TAB (source ID = the tab
 * name) to the class of its rows and holds the mappings of its columns. A PROPERTY mapping takes
 * a COLUMN (source ID = the header as ExcelUtils.processTab gives it, upper-cased) to a property;
 * with a range class the cell names a resource of that class, without one it is a literal.
 */
public class Mapping {

	public enum MappingType {
		CLASS, PROPERTY
	}

	public enum SourceType {
		TAB, COLUMN
	}

	private final MappingType mappingType;
	private final SourceType sourceType;
	private final String sourceID;
	private final String uri;
	private final String rangeURI;
	private final List<Mapping> mappings = new ArrayList<Mapping>();

	public Mapping(MappingType mappingType, SourceType sourceType, String sourceID, String namespace, String localName) {
		this.mappingType = mappingType;
		this.sourceType = sourceType;
		this.sourceID = sourceID;
		this.uri = namespace + localName;
		// A CLASS mapping never has a range.
		this.rangeURI = null;
	}

	public Mapping(String sourceID, String namespace, String localName) {
		this(sourceID, namespace, localName, null);
	}

	/**
	 * These constructors always make a PROPERTY mapping of a COLUMN.
	 */
	public Mapping(String sourceID, String namespace, String localName, String rangeURI) {
		this.mappingType = MappingType.PROPERTY;
		this.sourceType = SourceType.COLUMN;
		this.sourceID = sourceID;
		this.uri = namespace + localName;
		this.rangeURI = rangeURI;
	}

	public void addMapping(Mapping mapping) {
		mappings.add(mapping);
	}

	public void addMapping(String sourceID, String namespace, String localName) {
		mappings.add(new Mapping(sourceID, namespace, localName));
	}

	public void addMapping(String sourceID, String namespace, String localName, String rangeURI) {
		mappings.add(new Mapping(sourceID, namespace, localName, rangeURI));
	}

	public MappingType getMappingType() {
		return mappingType;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public String getSourceID() {
		return sourceID;
	}

	/**
	 * @return the class URI (CLASS) or property URI (PROPERTY)
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * @return the class of the resources a PROPERTY column names, or null for a literal column
	 */
	public String getRangeURI() {
		return rangeURI;
	}

	/**
	 * This is the live list, so additions made through it change the mapping for every holder.
	 */
	public List<Mapping> getMappings() {
		return mappings;
	}
}
