package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

/**
 * The website is the antibody's product page on the DSHB site (the dump's URL column).
 */
public class WebsiteMapper implements MappingHandler
{
	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public WebsiteMapper(Map<String, String> row)
	{
		// The value is neither checked nor trimmed. A row without a "URL" column yields a null
		// cell.
		cells.put(OutputHeader.abWebsite, row.get("URL"));
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}
}
