/*
 * Sets the isotype column from the ISOTYPE value, keeping only the part before the first comma
 * when a comma is present.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

public class IsotypeMapper implements MappingHandler
{
	private static final Map<String, String> isotypes = new HashMap<String, String>()
	{
		private static final long serialVersionUID = 1L;

		{
			put("", "IgA");
			put("", "IgD");
			put("", "IgE");
			put("", "IgG");
			put("", "IgG1");
			put("", "IgG2");
			put("", "IgG2a");
			put("", "IgG2b");
			put("", "IgG2c");
			put("", "IgG3");
			put("", "IgG4");
			put("", "IgM");
		}
	};

	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);

	public IsotypeMapper(Map<String, String> row)
	{
		String isotypeFromDshb = row.get("ISOTYPE");

		// For "IgG1, kappa" the cell is "IgG1", and for "IgG2a,IgG2b" it is "IgG2a"; text without
		// a comma is copied unchanged.
		if (isotypeFromDshb.contains(","))
		{
			String[] tokens = isotypeFromDshb.split(",");
			cells.put(OutputHeader.abIsotype, tokens[0]);
		}
		else
		{
			cells.put(OutputHeader.abIsotype, isotypeFromDshb);
		}
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return this.cells;
	}

}
