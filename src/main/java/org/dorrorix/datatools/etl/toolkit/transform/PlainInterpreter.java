package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * 
 * An interpreter that is used for plain statements of the map.
 * 
 * It simply adds the map statement to a new model with no further analysis.
 * 
 */
public class PlainInterpreter extends Interpreter {

    public PlainInterpreter(Model mapModel, Statement mapStatement) {
        super(mapModel, mapStatement);
    }

    @Override
    public Model interpret() {

        Model model = ModelFactory.createDefaultModel();
        // The map statement is copied unchanged, with the same subject, predicate and object.
        model.add(mapStatement);
        return model;
    }
}
