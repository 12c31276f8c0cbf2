package org.dorrorix.datatools.model;

import org.dorrorix.model.jena.JenaEIOntModel;

/**
 * The datatools' one ontology model: the ontology shipped in main resources.
 */
public class DataToolsEIOntModel extends JenaEIOntModel {

    /**
     * Built once when the class loads; the private constructor makes it the only instance.
     */
    public static final DataToolsEIOntModel INSTANCE = new DataToolsEIOntModel();

    private DataToolsEIOntModel() {
    }
}
