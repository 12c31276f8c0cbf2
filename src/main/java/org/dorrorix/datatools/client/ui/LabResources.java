/*
 * Holds two fixed lookup tables for eight lab resource categories: one maps an ontology term URI
 * to its display label, the other maps that label to an EIEntity carrying the same URI and label.
 * The tables are kept in step by hand: each label in the first map is a key in the second, and
 * that entity's URI equals the first map's key.
 */
package org.dorrorix.datatools.client.ui;

import java.util.HashMap;
import java.util.Map;

import org.dorrorix.model.EIEntity;

public class LabResources {

	private static final long serialVersionUID = 1L;

	/**
	 * Double-brace initialisation creates an anonymous HashMap subclass; the reference is final
	 * but the contents stay mutable. Lookups need the exact full URI string, and an unknown URI
	 * yields null.
	 */
	public static final Map<String,String> resourcesMap = new HashMap<String,String>(){{
		put("http://purl.obolibrary.org/obo/ERO_0000020", "Biological Specimen");
	    put("http://purl.obolibrary.org/obo/ERO_0000004", "Instrument");
	    put("http://purl.obolibrary.org/obo/OBI_0100026", "Organisms and Viruses");
	    put("http://purl.obolibrary.org/obo/OBI_0000272", "Protocol");
	    put("http://purl.obolibrary.org/obo/ERO_0000006", "Reagent");
	    put("http://purl.obolibrary.org/obo/ERO_0000595", "Research Opportunity");
	    put("http://purl.obolibrary.org/obo/ERO_0000005", "Service");
	    put("http://purl.obolibrary.org/obo/ERO_0000071", "Software");
	}};
	
	/**
	 * Keyed by label, the reverse direction of resourcesMap; a new category needs matching entries
	 * in both maps or one lookup will return null.
	 */
	public static final Map<String,EIEntity> resourcesEntityMap = new HashMap<String,EIEntity>(){{
		put("Biological Specimen", EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000020", "Biological Specimen"));
	    put("Instrument", EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000004",	"Instrument"));
	    put("Organisms and Viruses", EIEntity.create("http://purl.obolibrary.org/obo/OBI_0100026", "Organisms and Viruses"));
	    put("Protocol", EIEntity.create("http://purl.obolibrary.org/obo/OBI_0000272", "Protocol"));
	    put("Reagent", EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000006", "Reagent"));
	    put("Research Opportunity", EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000595", "Research Opportunity"));
	    put("Service", EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000005", "Service"));
	    put("Software", EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000071", "Software"));
	}};
}
