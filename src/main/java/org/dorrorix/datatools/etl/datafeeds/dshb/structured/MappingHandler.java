/*
 * Contract for per-row mappers that expose their computed header-to-value cells.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import java.util.Map;

public interface MappingHandler
{
	public Map<OutputHeader, String> getMappedValues();
}
