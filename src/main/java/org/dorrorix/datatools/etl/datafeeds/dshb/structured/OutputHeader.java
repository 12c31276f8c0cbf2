/*
 * Names every output column with its header text and groups the columns into ordered lists for the
 * antibody, person, organisation, publication, hybridoma and manual-curation record types. The
 * lists are filled in a static block, which runs after all constants exist, and each accessor
 * hands out that same list instance, so a caller that changes one changes it for every later
 * caller. getOutputHeader maps header text back to a constant.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.ArrayList;
import java.util.List;

public enum OutputHeader
{
	// Antibody related
	abName("MONOCLONAL ANTIBODY REAGENT NAME"),
	abAdditionalName("ADDITIONAL NAME"),
	abType("MONOCLONAL ANTIBODY REAGENT TYPE"),
	abRestrictions("ACCESS RESTRICTION(S)"),
	abAntibodyRegistryId("ANTIBODY REGISTRY ID"),
	abCatalogNo("CATALOG NUMBER"),
	abExchangeFacilitator("EXCHANGE FACILITATOR"),
	abDescription("RESOURCE DESCRIPTION"),
	abWebsite("WEBSITE(S)"),
	abSourceOrgName("SOURCE ORGANISM TYPE"),
	abSourceOrgType("SOURCE ORGANISM TYPE TYPE"),
	abTargetName("ANTIBODY TARGET(S)"),
	abTargetType("ANTIBODY TARGET(S) TYPE"),
	abDevReference("DEVELOPED BY (PERSON)"),	
	imName("IMMUNOGENIC MATERIAL"),
	imEntrezId("IMMUNOGENIC MATERIAL ENTREZ GENE ID"),
	imEntrezSymbol("IMMUNOGENIC MATERIAL ENTREZ GENE SYMBOL"),
	imOrganism("IMMUNOGENIC MATERIAL SOURCE ORGANISM OR VIRUS"),
	abIsotype("ISOTYPE"),
	abLocationName("LOCATION"),
	abLocationType("LOCATION TYPE"),
	abRelatedHybridoma("RELATED HYBRIDOMA CELL LINE"),
	abPubReference("RELATED PUBLICATION OR DOCUMENTATION"),
	abPubReferenceType("RELATED PUBLICATION OR DOCUMENTATION TYPE"),	
	abTechnique("RELATED TECHNIQUE (TECHNIQUE)"),
	
	// Hybridoma related
	hybridomaName("HYBRIDOMA CELL LINE NAME"),
	hybridomaType("HYBRIDOMA CELL LINE TYPE"),
	hybridomaDisease("RELATED DISEASE"),
	hybridomaLocationName("LOCATION"),
	hybridomaLocationType("LOCATION TYPE"),

	// Developer related
	devName("PERSON NAME"),
	devLastName("LAST NAME"),
	devFirstName("FIRST NAME"),
	devAffiliation("AFFILIATION"),
	devAddress("MAILING ADDRESS"),
	
	// Organization related
	orgName("ORGANIZATION NAME"),
	orgType("ORGANIZATION TYPE"),
	orgMember("OTHER MEMBERS"),
	
	// Publication related
	pubName("JOURNAL ARTICLE NAME"),
	pubType("JOURNAL ARTICLE TYPE"),
	pubPubmedId("PUBMED ID"),
	pubYear("YEAR"),
	
	// Other
	noHeader("NO HEADER");

	/**
	 * Header text as written in the output, set once by the constructor.
	 */
	private String value;
	private static ArrayList<OutputHeader> antibodyHeaders;
	private static ArrayList<OutputHeader> personHeaders;
	private static ArrayList<OutputHeader> orgHeaders;
	private static ArrayList<OutputHeader> pubHeaders;
	private static ArrayList<OutputHeader> hybridomaHeaders;
	private static ArrayList<OutputHeader> manualCurationHeaders;

	static
	{
		// Antibody columns in output order, which follows the declaration order of the ab and im
		// constants.
		antibodyHeaders = new ArrayList<OutputHeader>()
		{
			private static final long serialVersionUID = 1L;

			{
				add(abName);
				add(abAdditionalName);
				add(abType);
				add(abRestrictions);
				add(abAntibodyRegistryId);
				add(abCatalogNo);
				add(abExchangeFacilitator);
				add(abDescription);
				add(abWebsite);
				add(abSourceOrgName);
				add(abSourceOrgType);
				add(abTargetName);
				add(abTargetType);
				add(abDevReference);				
				add(imName);
				add(imEntrezId);
				add(imEntrezSymbol);
				add(imOrganism);
				add(abIsotype);
				add(abLocationName);
				add(abLocationType);
				add(abRelatedHybridoma);
				add(abPubReference);
				add(abPubReferenceType);				
				add(abTechnique);
			}
		};
		
		// Person columns put first name before last name, unlike the declaration order, and leave
		// out devAffiliation.
		personHeaders = new ArrayList<OutputHeader>()
		{
			private static final long serialVersionUID = 1L;

			{
				add(devName);
				add(devFirstName);
				add(devLastName);
				add(devAddress);
			}
		};
		
		orgHeaders = new ArrayList<OutputHeader>()
		{
			private static final long serialVersionUID = 1L;

			{
				add(orgName);
				add(orgType);
				add(orgMember);
			}
		};
		
		// Publication columns start with the PubMed id and year, ahead of the article name and
		// type.
		pubHeaders = new ArrayList<OutputHeader>()
		{
			private static final long serialVersionUID = 1L;

			{
				add(pubPubmedId);
				add(pubYear);
				add(pubName);
				add(pubType);
			}
		};
		
		hybridomaHeaders = new ArrayList<OutputHeader>()
		{
			private static final long serialVersionUID = 1L;

			{
				add(hybridomaName);
				add(hybridomaType);
				add(hybridomaDisease);
				add(hybridomaLocationName);
				add(hybridomaLocationType);
			}
		};
		
		// Reuses five antibody constants, so one header can belong to more than one list.
		manualCurationHeaders = new ArrayList<OutputHeader>()
		{
			private static final long serialVersionUID = 1L;

			{
				add(abName);
				add(abCatalogNo);
				add(abDevReference);
				add(abPubReference);
				add(abWebsite);
			}
		};
	}

	OutputHeader(String value)
	{
		this.value = value;
	}

	public String value()
	{
		return this.value;
	}

	/**
	 * Scans values() in declaration order and returns the first exact, case-sensitive match. Since
	 * abLocationName and hybridomaLocationName share "LOCATION", and the two location types share
	 * "LOCATION TYPE", that text resolves to the antibody constants; text that matches nothing
	 * gives noHeader rather than null.
	 */
	public static OutputHeader getOutputHeader(String value)
	{
		for (OutputHeader header : OutputHeader.values())
		{
			if (header.value().equals(value))
			{
				return header;
			}
		}

		return noHeader;
	}
	
	public static List<OutputHeader> antibodyHeaders()
	{
		return antibodyHeaders;
	}
	
	public static List<OutputHeader> personHeaders()
	{
		return personHeaders;
	}
	
	public static List<OutputHeader> orgHeaders()
	{
		return orgHeaders;
	}
	
	public static List<OutputHeader> pubHeaders()
	{
		return pubHeaders;
	}
	
	public static List<OutputHeader> hybridomaHeaders()
	{
		return hybridomaHeaders;
	}
	
	public static List<OutputHeader> manualCurationHeaders()
	{
		return manualCurationHeaders;
	}
}
