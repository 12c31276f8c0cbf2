/*
 * Builds the single antibody-registry column for a row: the ANTIBODY NAME value is looked up in
 * the group's registry map, and on a hit the mapped id, prefixed with AB_, is appended to the
 * registry base address; on a miss the column holds an empty string.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;

public class AntibodyRegistryMapper implements MappingHandler
{
	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);
	private final Map<String, String> abrMap;

	public AntibodyRegistryMapper(Map<String, String> row, MapGroup mapGroup)
	{
		abrMap = mapGroup.getABRMap();
		String dshbId = row.get("ANTIBODY NAME");
		String abrId;
		if (abrMap.containsKey(dshbId))
		{
			abrId = "AB_" + abrMap.get(dshbId);
		}
		else
		{
			abrId = "";
		}
		
		String abrUrl;
		if (abrId == null || abrId.isEmpty())
		{
			abrUrl = "";
		}
		else
		{
			abrUrl = "http://antibodyregistry.org/" + abrId;
		}
		cells.put(OutputHeader.abAntibodyRegistryId, abrUrl);
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}	
}
