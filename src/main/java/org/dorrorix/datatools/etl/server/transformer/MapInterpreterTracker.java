/*
 * Process-wide store, created on the first getInstance call, that maps expression strings to the
 * resources produced for them; MapInterpreter writes to it and reads from it, and entries
 * accumulate because no method here removes them.
 */
package org.dorrorix.datatools.etl.server.transformer;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapInterpreterTracker {
	private static MapInterpreterTracker visitTracker;
	private Map<String, List<Resource>> mapOfExpressionStringToResourceURI = new HashMap<String, List<Resource>>();

	public static MapInterpreterTracker getInstance() {
		if (visitTracker == null) {
			visitTracker = new MapInterpreterTracker();
			return visitTracker;
		}
		else {
			return visitTracker;
		}
	}

	private MapInterpreterTracker() {

	}

	public Map<String, List<Resource>> getMapOfExpressionStringToResourceURI() {
		// Returns the live map, not a copy; callers mutate it directly.
		return this.mapOfExpressionStringToResourceURI;
	}

}
