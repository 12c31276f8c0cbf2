package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import org.dorrorix.datatools.etl.toolkit.ETLOntologyConstants;
import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.toolkit.extract.PropertyValues;
import org.dorrorix.model.jena.DorroRixOntLabelUtils;

/**
 * Extends the {@link Interpreter} class inherit its interpret method for realizing map statements.
 * Used for interpreting a map statement that points to a term expression within the map.
 *
 */
public class TermInterpreter extends Interpreter {

	private final Resource termRootType;
	private final RepoService repoService;
	private final PropertyValues propertyValues;
	private final MapTracker tracker;

	public TermInterpreter(Model mapModel, Statement mapStatement, Resource rootType, 
			PropertyValues propertyValues, RepoService repoService, MapTracker tracker) {
		super(mapModel, mapStatement);
		this.termRootType = rootType;
		this.propertyValues = propertyValues;
		this.repoService = repoService;
		this.tracker = tracker;
	}

	@Override
	/**
	 * Creates a new model and adds statements to the model representing this statement interpreter.
	 * For each value, the model will contain a triple with the statement subject, statement predicate,
	 * and the URI of the term matching the value, or the term root type if no term was found.
	 */
	public Model interpret() {
		Model model = ModelFactory.createDefaultModel();
		// Each row value yields its own triple. No values yields an empty model.
		for (String value : propertyValues.getValues()) {

			// Associate the URI of the term with labels from data
			String termURI = ontologyLookup(termRootType.toString(), value);
			// An unmatched value still links the subject to the root type. The raw value is kept
			// under TERM_NOT_FOUND_URI so the failed lookup stays visible.
			if (termURI == null) {

				// Create a statement using the term root type if no URI was found
				model.add(model.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(), 
						termRootType));

				// Add a statement indicating a lookup was attempted on this type and failed
				Statement termNotFoundStatement = model.createStatement(mapStatement.getSubject(), 
						model.createProperty(ETLOntologyConstants.TERM_NOT_FOUND_URI), value);
				model.add(termNotFoundStatement);

				// Create a statement using the URI associated with the given label
			} else {
				model.add(model.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(), 
						model.createResource(termURI)));
			}
		}
		return model;
	}

	/**
	 * Performs an ontology lookup to find a matching value to a map statement object URI that had a Term 
	 * expression. The lookup is based on the label to match a URI for the term.
	 * @param rootType
	 * @param label
	 * @return
	 */
	private String ontologyLookup(String rootType, String label) {

		// If RDF-ized URI, use that instead of an ontology lookup
		if (label.startsWith("http://")) {
			return label;
		}

		// If the label already exists in cache, return value
		if (tracker.isTermCached(label)) {
			return tracker.getCachedTerm(label);
		}

		// Otherwise, look up a subclass of the root type by label
		String termURI = DorroRixOntLabelUtils.findSubclassByLabel(repoService.getModelProvider(), 
				rootType, label);

		// Cache the result of the lookup if a term was found
		if (termURI != null) {
			// Only successful lookups are cached, so a label that matched nothing is looked up
			// again each time it occurs.
			tracker.cacheTerm(label, termURI);
		}

		return termURI;
	}
}
