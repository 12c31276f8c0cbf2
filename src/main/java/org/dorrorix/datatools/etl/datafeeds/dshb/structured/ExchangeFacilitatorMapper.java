/*
 * Produces one HTML cell: the row's URL value becomes the href of a link around a fixed button
 * image, so this output column carries markup rather than a plain address.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

public class ExchangeFacilitatorMapper implements MappingHandler
{
	private static final int cols = 1;
	private final Map<OutputHeader, String> cell = new HashMap<OutputHeader, String>(cols);

	public ExchangeFacilitatorMapper(Map<String, String> row)
	{
		String dshbUrl = row.get("URL");
		String efValue = "<a href=" + dshbUrl + "><img src=\"https://www.resourceportal.example/logos/dshb-button-large.png\" /></a>";
		cell.put(OutputHeader.abExchangeFacilitator, efValue);
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cell;
	}
}
