/*
 * Fills the target and immunogen columns for one row, all during construction. The species column
 * is normalised through the organism map and compared with the antigen: if the antigen names the
 * organism itself, the target is typed as a whole organism or virus; otherwise it is a biological
 * target and an Entrez Gene search adds a gene link and symbol.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.datafeeds.dshb.DSHBDumpConstants;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.dorrorix.search.provider.ncbi.ESearch;
import org.dorrorix.search.provider.ncbi.ESummary;
import org.dorrorix.search.provider.ncbi.gene.NCBIGeneProvider;

public class AntigenMapper implements MappingHandler
{
	private static final Log logger = LogFactory.getLog(AntigenMapper.class);
	private static NCBIGeneProvider entrezProvider = new NCBIGeneProvider();
	private static final int cols = 7;
	private static final String ENTREZ_PREFIX = "http://www.ncbi.nlm.nih.gov/gene/";
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);
	private final String antigen;
	private final String antigenSpecies;
	
	public AntigenMapper(Map<String, String> row, MapGroup mapGroup)
	{
		Map<String, String> organismsMap = mapGroup.getOrganismMapStructured();
		antigen = row.get("ANTIGEN");
		cells.put(OutputHeader.abTargetName, antigen);
		antigenSpecies = mapAntigenSpecies(row.get("ANTIGEN SPECIES"), organismsMap);
		// Both the raw and the mapped species are checked, so an antigen equal to the raw species
		// text matches even when the organism map rewrites that species.
		if (isEquivalent(antigen, row.get("ANTIGEN SPECIES"), antigenSpecies))
		{
			cells.put(OutputHeader.abTargetType, "Whole organism or virus target");			
		}
		else
		{
			cells.put(OutputHeader.abTargetType, "Biological target");
			addEntrezValues();
		}
		cells.put(OutputHeader.imName, antigen);
		cells.put(OutputHeader.imOrganism, antigenSpecies);
	}
	
	private boolean isEquivalent(String antigen, String antigenSpecies1, String antigenSpecies2)
	{
		return antigen.equalsIgnoreCase(antigenSpecies1) || antigen.equalsIgnoreCase(antigenSpecies2);
	}
	
	/**
	 * Null markers from the dump constants become an empty string; otherwise the lowercased value
	 * is looked up in the organism map, and an unmapped value keeps its original case.
	 */
	private String mapAntigenSpecies(String value, Map<String, String> organismsMap)
	{
		if (Arrays.asList(DSHBDumpConstants.NULL_VALUES).contains(value))
		{
			return "";
		}
		else if (organismsMap.containsKey(value.toLowerCase()))
		{
			return organismsMap.get(value.toLowerCase());
		}
		else
		{
			return value;
		}
	}
	
	private void addEntrezValues()
	{
		try
		{
			// The species is removed as literal text, ignoring case. An empty species removes nothing.
			String antigenSansOrg = antigen.replaceAll("(?i)" + Pattern.quote(antigenSpecies), "");
			// For antigen "Drosophila Engrailed" with species "Drosophila", the first search term
			// is " Engrailed[title] Drosophila".
			ESearch.ESearchResult result = entrezProvider.query(antigenSansOrg + "[title] " + antigenSpecies, 0, 1);
			if (result.ids.isEmpty())
			{
				// Retried only when nothing matched: each parenthesised group and every hyphen is
				// dropped, so "Fasciclin-II (Fas2)" becomes "FasciclinII " before the title tag
				// and species.
				result = entrezProvider.query(antigenSansOrg.replaceAll("\\(.+?\\)", "").replaceAll("-", "") + "[title] " + antigenSpecies, 0, 1);
			}

			if (!result.ids.isEmpty())
			{
				// Only the first returned id is used, and the symbol is the first Name item of the
				// first summary.
				cells.put(OutputHeader.imEntrezId, ENTREZ_PREFIX + result.ids.get(0));
				List<ESummary.ESummaryResult> summaries = ESummary.parseESummaryResult(result.details);
				if (!summaries.isEmpty())
				{
					cells.put(OutputHeader.imEntrezSymbol, summaries.get(0).items.get("Name").get(0).value);
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure is logged and swallowed, so the row keeps its other columns and simply
			// lacks the Entrez ones.
			logger.warn("Could not set Entrez Gene values", e);
		}
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
