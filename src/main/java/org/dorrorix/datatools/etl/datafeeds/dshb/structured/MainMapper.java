/*
 * Turns one input row into a single header-to-value map. Each handler computes its cells in its
 * own constructor, so building the list does all the mapping work; the cells are then merged in
 * list order, and the investigator and reference maps, when given, are merged last.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;

public class MainMapper
{
	private Map<OutputHeader, String> cells = new HashMap<OutputHeader, String>();

	public MainMapper(final Map<String, String> row, Map<OutputHeader, String> investigators, Map<OutputHeader, String> references, String techniqueFromText, MapGroup mapGroup)
	{
		List<MappingHandler> handlers = new ArrayList<MappingHandler>()
		{
			private static final long	serialVersionUID	= 1L;

			{
				add(new BasicInfoMapper(row));
				add(new RestrictionsMapper(row));
				add(new AntibodyRegistryMapper(row, mapGroup));
				add(new CatalogNumberMapper(row));
				add(new ExchangeFacilitatorMapper(row));
				add(new ResourceDescriptionMapper(row, mapGroup));
				add(new WebsiteMapper(row));
				add(new SourceOrganismMapper(row));
				add(new AntigenMapper(row, mapGroup));
				add(new IsotypeMapper(row));
				add(new LocationMapper(row));
				add(new HybridomaMapper(row, mapGroup));
				add(new RelatedTechniqueMapper(row, techniqueFromText, mapGroup));
			}
		};

		for (MappingHandler handler : handlers)
		{
			// putAll overwrites on a shared header, so a later handler, and after them the
			// investigator and reference maps, win over earlier values.
			this.cells.putAll(handler.getMappedValues());
		}

		if (investigators != null)
		{
			this.cells.putAll(investigators);
		}
		
		if (references != null)
		{
			this.cells.putAll(references);		
		}
	}

	public Map<OutputHeader, String> getTransformedRow()
	{
		return this.cells;
	}
	
	public static String assembleAntibodyName(Map<String, String> row)
	{
		// Host species and antigen are joined as they stand, for example "Rabbit" and "Actin" give
		// "Rabbit anti-Actin".
		String hostSpecies = row.get("HOST SPECIES");
		String antigen = row.get("ANTIGEN");
		return hostSpecies + " anti-" + antigen;
	}
}
