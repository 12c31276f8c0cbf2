/*
 * Copies the ANTIBODY NAME value, untrimmed, into the catalog number column; the same column is
 * the key for the registry lookup and the hybridoma id.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

public class CatalogNumberMapper implements MappingHandler
{
	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public CatalogNumberMapper(Map<String, String> row)
	{
		cells.put(OutputHeader.abCatalogNo, row.get("ANTIBODY NAME"));
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
