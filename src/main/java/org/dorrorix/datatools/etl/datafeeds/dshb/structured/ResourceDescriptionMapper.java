package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dorrorix.datatools.etl.datafeeds.dshb.DSHBDumpConstants;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.TextUtils;

/**
 * Describes the antibody by the DSHB collections that list it (e.g. "Target function: Enzyme"),
 * followed by the row's additional information.
 */
public class ResourceDescriptionMapper implements MappingHandler
{
	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public ResourceDescriptionMapper(Map<String, String> row, MapGroup mapGroup)
	{
		// The map goes from collection name to the ids of its members.
		Map<String, Set<String>> collections = mapGroup.getDshbCollectionMap();
		String id = row.get(DSHBDumpConstants.ID_COL);
		List<String> parts = new ArrayList<String>();
		// Sorted so that the description reads the same on every run.
		for (String collection : new TreeSet<String>(DSHBDumpConstants.DSHB_COLLECTIONS_DESC_MAP.keySet()))
		{
			Set<String> members = collections.get(collection);
			// The id is trimmed before the membership test, so member ids must be stored trimmed.
			// A null id adds no collection text.
			if (id != null && members != null && members.contains(id.trim()))
			{
				parts.add(DSHBDumpConstants.DSHB_COLLECTIONS_DESC_MAP.get(collection));
			}
		}
		// The additional information always comes last, after any collection descriptions.
		parts.add(row.get(DSHBDumpConstants.ADDITIONAL_INFORMATION_COL));
		cells.put(OutputHeader.abDescription, TextUtils.assembleColumn(parts.toArray(new String[parts.size()])));
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
