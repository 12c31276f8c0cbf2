package org.dorrorix.datatools.model;

import java.util.Map;

import org.dorrorix.datatools.etl.toolkit.ETLOntologyConstants;

/**
 * Ontology constants of the datatools.
 */
public final class DataToolsOntConstants {

    /**
     * Only static members. The map is the toolkit's own object, so a change made through either
     * name shows in both.
     */
    private DataToolsOntConstants() {
    }

    /** Prefix to namespace, the same map the ETL toolkit uses. */
    public static final Map<String, String> nameSpaceMap = ETLOntologyConstants.nameSpaceMap;
}
