package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;

import org.dorrorix.datatools.etl.toolkit.extract.PropertyValues;

/**
 * 
 * An interpreter that handles literals.
 * 
 * In the case of duplicate values they construct statements for each value found in the property values object.
 *  
 */
public class LiteralInterpreter extends Interpreter {

    private final PropertyValues propertyValues;

    public LiteralInterpreter(Model mapModel, Statement mapStatement, PropertyValues propertyValues) {
        super(mapModel, mapStatement);
        this.propertyValues = propertyValues;
    }

    @Override
    public Model interpret() {

        Model model = ModelFactory.createDefaultModel();

        // for each value add a property statement to the instance
        for (String value : propertyValues.getValues()) {
            model.add(model.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(), model.createLiteral(value)));
        }

        return model;
    }
}
