/*
 * Sets the related-technique column by reconciling a technique list found by text analysis with
 * the row's IMMUNOBLOTTING column, adding or removing a leading immunoblot entry so the list
 * agrees with the column.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;

public class RelatedTechniqueMapper implements MappingHandler
{
	private static final String IMMUNOBLOT = "immunoblot";
	private static final Log logger = LogFactory.getLog(RelatedTechniqueMapper.class);
	private static final int cols = 1;
	private final Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>(cols);
	
	RelatedTechniqueMapper(Map<String, String> row, String otherTechniques, MapGroup mapGroup)
	{
		Map<String, String> immunoblotMap = mapGroup.getImmunoblotMapStructured();
		String ib = row.get("IMMUNOBLOTTING");
		boolean immunoblotting = false;
		// The lowercased column value is looked up in the immunoblot map; only a mapped value of
		// TRUE in any case sets the flag, and a missing, empty or unmapped value leaves it false.
		if (ib != null && !ib.isEmpty())
		{
			String value = immunoblotMap.get(ib.toLowerCase());
			if (value != null)
			{
				if (value.equalsIgnoreCase("TRUE"))
				{
					immunoblotting = true;	
				}
			}			
		}
		
		cells.put(OutputHeader.abTechnique, assembleTechniqueValue(immunoblotting, otherTechniques));
	}

	/**
	 * Only the start of the list is checked. With the flag set, "immunofluorescence" becomes
	 * "immunofluorescence;immunoblot"; with it clear, "immunoblot;immunofluorescence" becomes
	 * "immunofluorescence", and a list that starts with immunoblot without a following semicolon
	 * becomes empty. With no list, the flag alone picks immunoblot or empty.
	 */
	private String assembleTechniqueValue(boolean immunoblotting, String otherTechniques)
	{
		if (otherTechniques != null && !otherTechniques.isEmpty())
		{
			if (!otherTechniques.startsWith(IMMUNOBLOT) && immunoblotting)
			{
				logger.info("Text analysis did not detect immunoblot");
				return otherTechniques + ";" + IMMUNOBLOT;
			}
			else if (otherTechniques.startsWith(IMMUNOBLOT) && !immunoblotting)
			{
				logger.info("Text analysis incorrectly added immunoblot");
				
				if (otherTechniques.startsWith(IMMUNOBLOT + ";"))
				{
					return otherTechniques.substring((IMMUNOBLOT.length() + 1), otherTechniques.length());
				}
				else
				{
					return "";
				}
			}
			else if (!otherTechniques.startsWith(IMMUNOBLOT) && !immunoblotting)
			{
				return otherTechniques;
			}
			else if (otherTechniques.startsWith(IMMUNOBLOT) && immunoblotting)
			{
				return otherTechniques;
			}
			else
			{
				return "";
			}
		}
		else
		{
			return immunoblotting ? IMMUNOBLOT : "";
		}
	}

	@Override
	public Map<OutputHeader, String> getMappedValues()
	{
		return cells;
	}	
}
