/*
 * Fills the antibody's location name and type with fixed center values, ignoring the row;
 * HybridomaMapper writes the same pair under its own header keys, so both survive the merge in
 * MainMapper.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocationMapper implements MappingHandler
{
	private static final Log logger = LogFactory.getLog(LocationMapper.class);
	private static final int cols = 2;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public LocationMapper(Map<String, String> row)
	{
		cells.put(OutputHeader.abLocationName, "Developmental Studies Hybridoma Bank");
		cells.put(OutputHeader.abLocationType, "Center");		
	}
	
	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
