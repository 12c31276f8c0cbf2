/*
 * Adds the hybridoma cell-line columns only for rows whose CELLS AVAILABLE? value is Yes in any
 * case; for other rows the map stays empty and MainMapper merges nothing from it. The constructor
 * copies fields that process sets, so process must run first.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.etl.datafeeds.dshb.DSHBDumpConstants;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.TextUtils;

public class HybridomaMapper implements MappingHandler
{
	private static final String SUFFIX = " hybridoma";
	private static final int cols = 4;
	private Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);
	private String hybridomaName;
	private List<String> diseases = new ArrayList<String>();
	private String location;
	private String locationType;

	public HybridomaMapper(Map<String, String> row, MapGroup mapGroup)
	{
		Map<String, Set<String>> dshbCollections = mapGroup.getDshbCollectionMap();
		if ("Yes".equalsIgnoreCase(row.get("CELLS AVAILABLE?")))
		{
			process(row, dshbCollections);
			cells.put(OutputHeader.abRelatedHybridoma, hybridomaName);
			cells.put(OutputHeader.hybridomaName, hybridomaName);
			cells.put(OutputHeader.hybridomaType, "Hybridoma cell line");
			cells.put(OutputHeader.hybridomaDisease, TextUtils.assembleColumn(diseases.toArray(new String[diseases.size()])));
			cells.put(OutputHeader.hybridomaLocationName, location);
			cells.put(OutputHeader.hybridomaLocationType, locationType);
		}
	}

	private void process(Map<String, String> row, Map<String, Set<String>> dshbCollections)
	{
		String id = row.get("ANTIBODY NAME").trim();
		// With host "Mouse", antigen "Engrailed" and id "4D9", this gives "Mouse anti-Engrailed
		// hybridoma (4D9)", which fills both the related-hybridoma and the cell-line name columns.
		hybridomaName = new StringBuilder(MainMapper.assembleAntibodyName(row)).append(SUFFIX).append(" (").append(id).append(")").toString();

		for (Map.Entry<String, String> entry : DSHBDumpConstants.DSHB_COLLECTIONS_DISEASE_MAP.entrySet())
		{
			// A disease is added for each collection whose id set holds the trimmed id, so the
			// collection map needs a set under every key of the disease map.
			if (dshbCollections.get(entry.getKey()).contains(id))
			{
				diseases.add(entry.getValue());
			}
		}
		location = "Developmental Studies Hybridoma Bank";
		locationType = "Center";
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
