package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * Extends the {@link Interpreter} class inherit its interpret method for realizing map statements.
 * Used for interpreting a map statement that points to a resource expression within the map.
 *
 */
public class ResourceInterpreter extends Interpreter {

	final MapTracker tracker;

	public ResourceInterpreter(Model mapModel, Statement mapStatement, MapTracker tracker) {
		super(mapModel, mapStatement);
		this.tracker = tracker;
	}

	@Override
	/**
	 * Creates a new model and adds statements to the model representing this statement interpreter.
	 * The model will contain triples with the statement subject, statement predicate, and each URI
	 * the tracker associates with the object of this statement.
	 */
	public Model interpret() {
		Model model = ModelFactory.createDefaultModel();
		// The object's string form is the key. It has to equal the instance expression string
		// under which SecondaryInstanceTransformer registered its mappings. Each tracked URI
		// yields one triple; no URIs gives an empty model.
		for (String uri: tracker.getURIs(mapStatement.getObject().toString())) {
			model.add(model.createStatement(
					mapStatement.getSubject(),
					mapStatement.getPredicate(),
					model.createResource(uri)));
		}

		return model;
	}

}
