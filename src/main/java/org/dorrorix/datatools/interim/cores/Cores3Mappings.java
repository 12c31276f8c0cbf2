/*
 * Builds, at class load, one tab-level Mapping per spreadsheet tab and attaches to each the
 * column-level Mappings it accepts, then indexes the tabs two ways. Static initializers run in
 * source order. So the six tab constants and the shared leaf Mappings exist before any addMapping
 * call, and FIRST_ROWS and MAPPINGS are filled last, after every tab has its columns. Callers look
 * a tab up by its source ID: MAPPINGS gives the tab's Mapping and FIRST_ROWS its row constant. All
 * of this state is static and shared by every user of the class.
 */
package org.dorrorix.datatools.interim.cores;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides mappings from Cores 3 spreadsheets to RDF. 
 */

public final class Cores3Mappings {
	
	//Tabs
	
	public final static int LAB_FIRST_ROW = 17;
	/**
	 * These row constants are plain ints, tied to their tabs only through FIRST_ROWS below. If one
	 * is handed to ExcelUtils.processTab as startRow, it is read as 1-based, so 336 starts at
	 * sheet index 335.
	 */
	public final static int INSTRUMENT_FIRST_ROW = 336;
	public final static int PROTOCOL_FIRST_ROW = 168;
	public final static int SOFTWARE_FIRST_ROW = 43;
	/**
	 * SERVICE and ADDITIONAL share the value 3 but still get separate entries in FIRST_ROWS,
	 * because that map is keyed by tab, not by row.
	 */
	public final static int SERVICE_FIRST_ROW = 3;
	public final static int ADDITIONAL_FIRST_ROW = 3;
	
	/**
	 * Tab mappings use the five-argument form with CLASS and TAB. LAB_MAP's namespace followed by
	 * ERO_0000001 reappears as the fourth argument of every LAB_NAME column in the other tabs.
	 * INSTRUMENT_MAP's pair reappears in the protocol and service tabs, and SOFTWARE_MAP's pair in
	 * the service tab.
	 */
	public final static Mapping LAB_MAP = new Mapping(Mapping.MappingType.CLASS, Mapping.SourceType.TAB, "LAB", "http://purl.obolibrary.org/obo/", "ERO_0000001"); 
	public final static Mapping INSTRUMENT_MAP = new Mapping(Mapping.MappingType.CLASS, Mapping.SourceType.TAB, "INSTRUMENT", "http://purl.obolibrary.org/obo/", "ERO_0000004");
	public final static Mapping PROTOCOL_MAP = new Mapping(Mapping.MappingType.CLASS, Mapping.SourceType.TAB, "PROTOCOL", "http://purl.obolibrary.org/obo/", "ERO_0000007");
	public final static Mapping SOFTWARE_MAP = new Mapping(Mapping.MappingType.CLASS, Mapping.SourceType.TAB, "SOFTWARE", "http://purl.obolibrary.org/obo/", "ERO_0000071");
	public final static Mapping SERVICE_MAP = new Mapping(Mapping.MappingType.CLASS, Mapping.SourceType.TAB, "SERVICE", "http://purl.obolibrary.org/obo/", "ERO_0000005");
	/**
	 * ADDITIONAL_MAP alone uses the datatools namespace. Its name, TopLevelTermRequest, reappears
	 * as the fourth argument of the RESOURCE_TYPE column.
	 */
	public final static Mapping ADDITIONAL_MAP = new Mapping(Mapping.MappingType.CLASS, Mapping.SourceType.TAB, "ADDITIONAL_RESOURCES", "http://eagle-i.org/ont/datatools/1.0/", "TopLevelTermRequest");
	
	//Leaf properties
	
	public final static Mapping rnavName = new Mapping("RNAV_NAME", "http://purl.org/dc/terms/", "creator", "http://xmlns.com/foaf/0.1/Person"); 
	/**
	 * Each of these leaf Mappings is one object handed to several tabs' addMapping, so a change to
	 * one reaches every tab that adds it. rnavName, above, carries a fourth IRI; these four use
	 * the three-argument form.
	 */
	public final static Mapping extraData = new Mapping("EXTRA_DATA", "http://eagle-i.org/ont/datatools/1.0/", "extra_data");
	public final static Mapping rnavsComments = new Mapping("RNAVS_COMMENTS", "http://www.w3.org/2000/01/rdf-schema#", "comment");
	public final static Mapping curatorsComments = new Mapping("CURATORS_COMMENTS", "http://purl.obolibrary.org/obo/", "IAO_0000232");
	/**
	 * The source ID ANNOTATION_FORM_VERSION does not follow this field's name, so search by the
	 * string when matching it to a column.
	 */
	public final static Mapping capturedWith = new Mapping("ANNOTATION_FORM_VERSION", "http://eagle-i.org/ont/datatools/1.0/", "captured_with");
	
	//Lab

	static {
		// Source IDs have the shape that processTab gives headers. A header 'LAB CONTACT PHONE
		// NUMBER (ext.)' is cut before '(' and has its spaces turned to underscores, giving
		// LAB_CONTACT_PHONE_NUMBER. processTab keeps case, so 'Lab Contact...' would give a
		// different key.
		LAB_MAP.addMapping(rnavName);
		// UNIVERSITY and LAB_AFFILIATION use the same predicate, ERO_0000066, and differ only in
		// their fourth argument.
		LAB_MAP.addMapping("UNIVERSITY", "http://purl.obolibrary.org/obo/", "ERO_0000066", "http://purl.obolibrary.org/obo/ERO_0000065"); 
		// In this tab LAB_NAME goes to the rdfs label. Every other tab instead uses LAB_NAME to
		// point at a lab through located_in.
		LAB_MAP.addMapping("LAB_NAME", "http://www.w3.org/2000/01/rdf-schema#", "label");
		// LAB_TYPE, INSTRUMENT_TYPE and PROTOCOL_TYPE go to rdf type. The software and service
		// tabs have no such column, and RESOURCE_TYPE goes elsewhere.
		LAB_MAP.addMapping("LAB_TYPE", "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type"); 
		LAB_MAP.addMapping("PI_NAME", "http://purl.obolibrary.org/obo/", "ERO_0000022", "http://xmlns.com/foaf/0.1/Person");
		LAB_MAP.addMapping("LAB_CONTACT_NAME",  "http://purl.obolibrary.org/obo/", "ERO_0000021", "http://xmlns.com/foaf/0.1/Person");
		LAB_MAP.addMapping("LAB_CONTACT_PHONE_NUMBER",  "http://purl.obolibrary.org/obo/", "ERO_0000051"); 
		LAB_MAP.addMapping("LAB_CONTACT_EMAIL", "http://purl.obolibrary.org/obo/", "ERO_0000041");
		LAB_MAP.addMapping("LAB_URL", "http://purl.obolibrary.org/obo/", "ERO_0000047");
		LAB_MAP.addMapping("LAB_MAILING_ADDRESS", "http://purl.obolibrary.org/obo/", "ERO_0000040");
		LAB_MAP.addMapping("LAB_DELIVERY_ADDRESS", "http://purl.obolibrary.org/obo/", "ERO_0000055");
		LAB_MAP.addMapping("LAB_AFFILIATION", "http://purl.obolibrary.org/obo/", "ERO_0000066", "http://purl.obolibrary.org/obo/OBI_0000245"); 
		LAB_MAP.addMapping("LAB_INVENTORY_SYSTEM", "http://purl.obolibrary.org/obo/", "ERO_0000053");
		LAB_MAP.addMapping("LAB_INVENTORY_DATA_FORMAT", "http://purl.obolibrary.org/obo/", "ERO_0000054");
		LAB_MAP.addMapping("LAB_DOCUMENTATION_FILE", "http://purl.obolibrary.org/obo/", "ERO_0000068");
		LAB_MAP.addMapping(extraData);
		LAB_MAP.addMapping(rnavsComments);
		// LAB_CONCERNS and LAB_SUGGESTIONS appear only in this tab and use the datatools
		// namespace.
		LAB_MAP.addMapping("LAB_CONCERNS", "http://eagle-i.org/ont/datatools/1.0/", "lab_concerns");
		LAB_MAP.addMapping("LAB_SUGGESTIONS", "http://eagle-i.org/ont/datatools/1.0/", "lab_suggestions");
		LAB_MAP.addMapping(curatorsComments);
		LAB_MAP.addMapping(capturedWith);		
	}
		
	//Instrument
	
	static {
		// The fourth argument is LAB_MAP's namespace plus its name. The same LAB_NAME line opens
		// each of the five non-lab tabs.
		INSTRUMENT_MAP.addMapping("LAB_NAME", "http://www.obofoundry.org/ro/ro.owl#", "located_in", "http://purl.obolibrary.org/obo/ERO_0000001");
		INSTRUMENT_MAP.addMapping(rnavName);
		INSTRUMENT_MAP.addMapping("INSTRUMENT_LABEL", "http://www.w3.org/2000/01/rdf-schema#", "label");
		INSTRUMENT_MAP.addMapping("INSTRUMENT_TYPE", "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type");
		// Each *_TERM_REQUEST column uses has_term_request with TermRequest as its fourth
		// argument. The software tab has two such columns on the same predicate.
		INSTRUMENT_MAP.addMapping("INSTRUMENT_TERM_REQUEST",  "http://eagle-i.org/ont/datatools/1.0/", "has_term_request", "http://eagle-i.org/ont/datatools/1.0/TermRequest");
		INSTRUMENT_MAP.addMapping("INSTRUMENT_MANUFACTURER", "http://purl.obolibrary.org/obo/", "ERO_0000034", "http://purl.obolibrary.org/obo/OBI_0000245");
		INSTRUMENT_MAP.addMapping("INSTRUMENT_MODEL_NAME_ANDOR_NUMBER", "http://purl.obolibrary.org/obo/", "ERO_0000050");
		INSTRUMENT_MAP.addMapping("INSTRUMENT_YEAR_FIRST_USED", "http://purl.obolibrary.org/obo/", "ERO_0000067");    
		INSTRUMENT_MAP.addMapping("INSTITUTION_INTERNAL_INSTRUMENT_INVENTORY_NUMBER", "http://purl.obolibrary.org/obo/", "ERO_0000044");
		// ERO_0000047 is shared by LAB_URL, MANUFACTURER_URL, PROTOCOL_DOCUMENTATION_URL,
		// SOFTWARE_URL, SERVICE_URL and RESOURCE_URL.
		INSTRUMENT_MAP.addMapping("MANUFACTURER_URL", "http://purl.obolibrary.org/obo/", "ERO_0000047");
		INSTRUMENT_MAP.addMapping(extraData);
		INSTRUMENT_MAP.addMapping(rnavsComments);
		INSTRUMENT_MAP.addMapping(curatorsComments);
		INSTRUMENT_MAP.addMapping(capturedWith);		
	}
		
	//Protocol
	
	static {
		PROTOCOL_MAP.addMapping("LAB_NAME", "http://www.obofoundry.org/ro/ro.owl#", "located_in", "http://purl.obolibrary.org/obo/ERO_0000001"); 
		PROTOCOL_MAP.addMapping(rnavName);	
		PROTOCOL_MAP.addMapping("PROTOCOL_LABEL", "http://www.w3.org/2000/01/rdf-schema#", "label");
		PROTOCOL_MAP.addMapping("PROTOCOL_TYPE", "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "type");
		PROTOCOL_MAP.addMapping("PROTOCOL_TERM_REQUEST",  "http://eagle-i.org/ont/datatools/1.0/", "has_term_request", "http://eagle-i.org/ont/datatools/1.0/TermRequest");
		PROTOCOL_MAP.addMapping("PROTOCOL_DOCUMENTATION_URL", "http://purl.obolibrary.org/obo/", "ERO_0000047"); 
		PROTOCOL_MAP.addMapping("PROTOCOL_DOCUMENTATION_FILE", "http://purl.obolibrary.org/obo/", "ERO_0000068");  
		PROTOCOL_MAP.addMapping("PROTOCOL_SUBJECT", "http://purl.obolibrary.org/obo/", "ERO_0000234");
		// The fourth argument equals INSTRUMENT_MAP's namespace plus its name.
		PROTOCOL_MAP.addMapping("INSTRUMENT_SPECIFIED_BY_PROTOCOL", "http://purl.obolibrary.org/obo/", "ERO_0000038", "http://purl.obolibrary.org/obo/ERO_0000004");
		PROTOCOL_MAP.addMapping(extraData);    			
		PROTOCOL_MAP.addMapping(rnavsComments);
		PROTOCOL_MAP.addMapping(curatorsComments);
		PROTOCOL_MAP.addMapping(capturedWith);			
	}
		
	//Software
	
	static {
		SOFTWARE_MAP.addMapping("LAB_NAME", "http://www.obofoundry.org/ro/ro.owl#", "located_in", "http://purl.obolibrary.org/obo/ERO_0000001"); 
		SOFTWARE_MAP.addMapping(rnavName);	
		SOFTWARE_MAP.addMapping("SOFTWARE_NAME", "http://www.w3.org/2000/01/rdf-schema#", "label");    			
		SOFTWARE_MAP.addMapping("VERSION", "http://purl.obolibrary.org/obo/", "ERO_0000072");    			
		// INPUT_DATA is the only column whose fourth argument lies outside the obolibrary, foaf
		// and datatools namespaces used elsewhere.
		SOFTWARE_MAP.addMapping("INPUT_DATA", "http://purl.obolibrary.org/obo/", "ERO_0000076", "http://www.ebi.ac.uk/efo/swo/SWO_0000515");
		SOFTWARE_MAP.addMapping("INPUT_DATA_TERM_REQUEST",  "http://eagle-i.org/ont/datatools/1.0/", "has_term_request", "http://eagle-i.org/ont/datatools/1.0/TermRequest");
		SOFTWARE_MAP.addMapping("DATA_PROCESSING_OBJECTIVE", "http://purl.obolibrary.org/obo/", "ERO_0000078", "http://purl.obolibrary.org/obo/OBI_0200166");    			
		SOFTWARE_MAP.addMapping("DATA_PROCESSING_OBJECTIVE_TERM_REQUEST",  "http://eagle-i.org/ont/datatools/1.0/", "has_term_request", "http://eagle-i.org/ont/datatools/1.0/TermRequest");
		// MANUFACTURER takes the same predicate and fourth argument as INSTRUMENT_MANUFACTURER,
		// under a different column name.
		SOFTWARE_MAP.addMapping("MANUFACTURER", "http://purl.obolibrary.org/obo/", "ERO_0000034", "http://purl.obolibrary.org/obo/OBI_0000245");    			
		SOFTWARE_MAP.addMapping("OPERATING_SYSTEM", "http://purl.obolibrary.org/obo/", "ERO_0000073");
		SOFTWARE_MAP.addMapping("SOFTWARE_URL", "http://purl.obolibrary.org/obo/", "ERO_0000047");
		SOFTWARE_MAP.addMapping("SOFTWARE_DOCUMENTATION_FILE", "http://purl.obolibrary.org/obo/", "ERO_0000068");  
		SOFTWARE_MAP.addMapping(extraData);    			
		SOFTWARE_MAP.addMapping(rnavsComments);
		SOFTWARE_MAP.addMapping(curatorsComments);
		SOFTWARE_MAP.addMapping(capturedWith);		
	}
		
	//Service Provider
	
	static {
		SERVICE_MAP.addMapping("LAB_NAME", "http://www.obofoundry.org/ro/ro.owl#", "located_in", "http://purl.obolibrary.org/obo/ERO_0000001"); 
		SERVICE_MAP.addMapping(rnavName);	
		SERVICE_MAP.addMapping("SERVICE_LABEL", "http://www.w3.org/2000/01/rdf-schema#", "label");
		SERVICE_MAP.addMapping("SERVICE_CONTACT_NAME", "http://purl.obolibrary.org/obo/", "ERO_0000021", "http://xmlns.com/foaf/0.1/Person");    			
		SERVICE_MAP.addMapping("SERVICE_PHONE_NUMBER", "http://purl.obolibrary.org/obo/", "ERO_0000051");    			
		SERVICE_MAP.addMapping("SERVICE_URL", "http://purl.obolibrary.org/obo/", "ERO_0000047");		
		SERVICE_MAP.addMapping("SERVICE_DOCUMENTATION_FILE", "http://purl.obolibrary.org/obo/", "ERO_0000068");  
		SERVICE_MAP.addMapping("SERVICE_EMAIL_ADDRESS", "http://purl.obolibrary.org/obo/", "ERO_0000041");    			
		SERVICE_MAP.addMapping("SERVICE_RESTRICTION_GEOGRAPHIC", "http://purl.obolibrary.org/obo/", "ERO_0000046");    			
		SERVICE_MAP.addMapping("SERVICE_RESTRICTION_OTHER", "http://purl.obolibrary.org/obo/", "ERO_0000045");    			
		// INSTRUMENT_USED_BY_SERVICE and SOFTWARE_USED_BY_SERVICE share ERO_0000029. Their fourth
		// arguments match INSTRUMENT_MAP and SOFTWARE_MAP.
		SERVICE_MAP.addMapping("INSTRUMENT_USED_BY_SERVICE", "http://purl.obolibrary.org/obo/", "ERO_0000029", "http://purl.obolibrary.org/obo/ERO_0000004");	
		SERVICE_MAP.addMapping("SOFTWARE_USED_BY_SERVICE", "http://purl.obolibrary.org/obo/", "ERO_0000029", "http://purl.obolibrary.org/obo/ERO_0000071");    			
		SERVICE_MAP.addMapping(extraData);    			
		SERVICE_MAP.addMapping(rnavsComments);
		SERVICE_MAP.addMapping(curatorsComments);
		SERVICE_MAP.addMapping(capturedWith);			
	}
	
	//Additional Resources
	
	static {
		// This tab adds six columns. Of the shared leaves it takes only rnavName, not extraData,
		// the two comment leaves or capturedWith.
		ADDITIONAL_MAP.addMapping("LAB_NAME", "http://www.obofoundry.org/ro/ro.owl#", "located_in", "http://purl.obolibrary.org/obo/ERO_0000001"); 
		ADDITIONAL_MAP.addMapping(rnavName);	
		ADDITIONAL_MAP.addMapping("RESOURCE_NAME", "http://www.w3.org/2000/01/rdf-schema#", "label");
		// RESOURCE_TYPE uses has_term_request rather than rdf type. Its fourth argument is
		// ADDITIONAL_MAP's own namespace plus its name.
		ADDITIONAL_MAP.addMapping("RESOURCE_TYPE", "http://eagle-i.org/ont/datatools/1.0/", "has_term_request", "http://eagle-i.org/ont/datatools/1.0/TopLevelTermRequest");
		ADDITIONAL_MAP.addMapping("RESOURCE_URL", "http://purl.obolibrary.org/obo/", "ERO_0000047");		
		ADDITIONAL_MAP.addMapping("RESOURCE_FILE", "http://purl.obolibrary.org/obo/", "ERO_0000068");  
	}
	
	/**
	 * Both maps are keyed by each tab mapping's getSourceID and hold the same six keys. A get for
	 * any other key returns null.
	 */
	public static final Map<String, Integer> FIRST_ROWS;
	public static final Map<String, Mapping> MAPPINGS;
	
	static {	
		// Puts are ordered differently in the two maps, with SOFTWARE and PROTOCOL swapped, but
		// HashMap ignores insertion order. If two tabs ever shared a source ID, the later put
		// would replace the earlier.
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(LAB_MAP.getSourceID(), LAB_FIRST_ROW);
		map.put(INSTRUMENT_MAP.getSourceID(), INSTRUMENT_FIRST_ROW);
		map.put(SOFTWARE_MAP.getSourceID(), SOFTWARE_FIRST_ROW);
		map.put(PROTOCOL_MAP.getSourceID(), PROTOCOL_FIRST_ROW);
		map.put(SERVICE_MAP.getSourceID(), SERVICE_FIRST_ROW);
		map.put(ADDITIONAL_MAP.getSourceID(), ADDITIONAL_FIRST_ROW);
		FIRST_ROWS = map;
		
		Map<String, Mapping> mas = new HashMap<String, Mapping>();
		mas.put(LAB_MAP.getSourceID(), LAB_MAP);
		mas.put(INSTRUMENT_MAP.getSourceID(), INSTRUMENT_MAP);
		mas.put(PROTOCOL_MAP.getSourceID(), PROTOCOL_MAP);
		mas.put(SOFTWARE_MAP.getSourceID(), SOFTWARE_MAP);
		mas.put(SERVICE_MAP.getSourceID(), SERVICE_MAP);
		mas.put(ADDITIONAL_MAP.getSourceID(), ADDITIONAL_MAP);
		MAPPINGS = mas;
	}
}
