/*
 * Fills the source organism name and type cells of the output from a row's host species, giving
 * "Organism" as the type.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.DSHBDumpConstants;

/**
 * The source organism of a monoclonal antibody is its host species; a placeholder host gives
 * empty cells.
 */
public class SourceOrganismMapper implements MappingHandler
{
	private static final int cols = 2;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public SourceOrganismMapper(Map<String, String> row)
	{
		String host = row.get("HOST SPECIES");
		// Placeholders are found by their lower-cased form in NULL_VALUES, so a mixed-case host
		// such as "N/A" matches only if its lower-case form is listed.
		if (host == null || host.isEmpty() || Arrays.asList(DSHBDumpConstants.NULL_VALUES).contains(host.toLowerCase()))
		{
			// Both cells are still set, to empty strings, so the map holds two entries either way.
			cells.put(OutputHeader.abSourceOrgName, "");
			cells.put(OutputHeader.abSourceOrgType, "");
		}
		else
		{
			cells.put(OutputHeader.abSourceOrgName, host);
			cells.put(OutputHeader.abSourceOrgType, "Organism");
		}
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
