/*
 * Sets the antibody's name, additional name and fixed reagent type. The name comes from
 * MainMapper, so host "Mouse" and antigen "Engrailed" give "Mouse anti-Engrailed", the same stem
 * HybridomaMapper uses for the cell-line name.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasicInfoMapper implements MappingHandler
{
	private static final Log logger = LogFactory.getLog(BasicInfoMapper.class);
	private static final int cols = 3;
	private final String label;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public BasicInfoMapper(Map<String, String> row)
	{
		label = MainMapper.assembleAntibodyName(row);
		cells.put(OutputHeader.abName, label);
		// A row without an ALTERNATE CLONE NAME column stores null here, which the HashMap
		// accepts.
		cells.put(OutputHeader.abAdditionalName, row.get("ALTERNATE CLONE NAME"));
		cells.put(OutputHeader.abType, "Monoclonal Antibody Reagent");
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}

	private String generateLabel(String url, String id)
	{
		try
		{
			URI uri = new URI(url.trim());
			String path = uri.getPath();
			String nameFromUrl = path.substring(1, path.length()).replaceAll("-|_", " ");
			if (nameFromUrl.equals(id.trim().replaceAll("-|_", " ")))
			{
				return id;
			}
			else
			{
				return nameFromUrl + " (" + id + ")";
			}
		}
		catch (URISyntaxException e)
		{
			logger.error("Found invalid url in input: " + url);
			return "";
		}
	}
}
