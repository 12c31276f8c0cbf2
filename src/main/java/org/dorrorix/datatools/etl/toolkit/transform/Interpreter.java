package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * 
 * An Interpreter is an object generated from an RDF statement of the map
 * and an actual value for it (i.e. for each literal in the expression an actual value in the row).
 * An interpreter uses the valued expression to generate a set of RDF statements.
 * 
 * This class provides utilities for materializing a statement using a set of values found in the row.
 * 
 * Subclasses are responsible for providing a concrete implementation for the generation of statements.
 *
 */
public abstract class Interpreter {

    protected final Model mapModel;
    protected final Statement mapStatement;

    public Interpreter(Model mapModel, Statement mapStatement) {
        this.mapModel = mapModel;
        this.mapStatement = mapStatement;
    }

    /**
     * Each call returns a separate model that the caller merges. The map model is kept for
     * subclasses that need to look things up in it.
     */
    public abstract Model interpret();
}
