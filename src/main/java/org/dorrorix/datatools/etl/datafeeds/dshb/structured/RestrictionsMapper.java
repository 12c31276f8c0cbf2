package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

/**
 * The dump has no restrictions column; every DSHB reagent carries the bank's standing terms, so
 * the value is fixed and the row is not read.
 */
public class RestrictionsMapper implements MappingHandler
{
	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public RestrictionsMapper(Map<String, String> row)
	{
		// The text is copied verbatim into every output row, so changing it changes the
		// restrictions column for all antibodies.
		cells.put(OutputHeader.abRestrictions, "For research use only, commercial use requires permission of the contributor");
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
