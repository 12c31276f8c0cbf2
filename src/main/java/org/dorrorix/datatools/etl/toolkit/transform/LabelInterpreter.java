package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * 
 * An interpreter for labels.
 * It adds the given label value.
 * 
 */
public class LabelInterpreter extends Interpreter {

    private final String propertyValue;

    public LabelInterpreter(Model mapModel, Statement mapStatement, String propertyValue) {
        super(mapModel, mapStatement);
        this.propertyValue = propertyValue;
    }

    @Override
    public Model interpret() {

        Model model = ModelFactory.createDefaultModel();

        // add the label statement to the instance
        model.add(model.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(), model.createLiteral(propertyValue)));

        return model;
    }
}
