package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ETLSparqlQueryBuilder;
import org.dorrorix.datatools.etl.toolkit.ExpressionToken;
import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.toolkit.extract.PropertyValues;

/**
 * Extends {@link InstanceTransformer} and is used to handle the referenced instances in a map,
 * i.e. the map subjects that are neither the main instance nor terms.
 *
 */
public class SecondaryInstanceTransformer extends InstanceTransformer {

	public SecondaryInstanceTransformer (RepoService repoService, Model mapModel, Resource rootType, 
			Map<String, PropertyValues> row, MapTracker tracker) {

		// Create the new transformer for the referenced node mapModel
		super(repoService, mapModel, mapModel.listSubjects().next(), row, tracker);
		instanceRootType = rootType;
	}

	@Override
	/**
	 * Constructs and returns a new model representing this instance transformer. All statements in the
	 * map are processed for this instance. 
	 */
	public Model transform() {

		// Process the instance for each value of the multivalue column
		List<RDFNode> nameObjects = mapModel.listObjectsOfProperty(instanceExpression, RDFS.label).toList();
		// The node needs at least one rdfs:label. The first label expression selects the row
		// column whose values set how many instances are built.
		RDFNode nameObject = nameObjects.get(0);
		List<String> multiValues = processMultiInstance(nameObject);
		Model combinedModel = ModelFactory.createDefaultModel();
		List<Statement> mainInstanceMapStatements = mapModel.listStatements(instanceExpression, null, 
				(RDFNode) null).toList();

		// One instance per value of that column. An absent column yields no values and an empty
		// combined model.
		for (String value : multiValues) {

			// Create interpreters from values in the map
			for (Statement statement : mainInstanceMapStatements) {
				addInterpreter(statement, value);
			}

			// Process the interpreters to generate models
			Model model = ModelFactory.createDefaultModel();
			if (interpreters.size() > 1) {
				for (Interpreter interpreter : interpreters) {
					Model partialModel = interpreter.interpret();
					if (partialModel != null) {
						model.add(partialModel);
					}
				}
			}

			// Combine all the models for individual values
			combinedModel.add(postProcessModel(model));

			// Clear out the interpreted statements
			interpreters.clear();
		}
		return combinedModel;
	}

	/**
	 * Gets the values of the row column referenced by the label expression of the map
	 * @param nameObject
	 * @return A list of property name values
	 */
	private List<String> processMultiInstance(RDFNode nameObject) {
		String mapObjectExpression = nameObject.toString();
		String propertyKey = getPropertyName(mapObjectExpression);
		if (row.containsKey(propertyKey)) {
			return row.get(propertyKey).getValues();
		} else {
			return Collections.emptyList();
		}
	}


	/**
	 * Adds the properties represented in the model to the transform tracker
	 * @param model 
	 * @return The new properties, if applicable represented in the model
	 */
	private Model postProcessModel (Model model) {
		// Nothing to process for an empty model
		if (model.isEmpty()) {
			return model;
		}

		Model modelWithNewSubjects = ModelFactory.createDefaultModel();

		// Create new URI for this instance. 
		String subjectURI;
		// The expression prefix decides identity. EMBEDDED always gets a fresh URI, RESOURCE is
		// looked up, and any other prefix is rejected.
		if (instanceExpression.toString().startsWith(ExpressionToken.EMBEDDED.getValue())) {

			// Get a new URI for the embedded instance
			subjectURI = repoService.getNewInstanceIDs(1).get(0).toString();

		} else if (instanceExpression.toString().startsWith(ExpressionToken.RESOURCE.getValue())){

			// Perform an instance lookup for an existing instance
			subjectURI = instanceLookup(model);

		} else {
			// Any other expression in subject position is a map error
			throw new ETLException("Map misconfiguration");
		}

		// Check if the new URI is already cached as an existing instance
		if (tracker.UriInRepo(subjectURI)) {

			// Create statements representing mappings from the map expression to the new resource
			tracker.addMappings(instanceExpression.toString(), subjectURI, modelWithNewSubjects);

			// Return the model with no new triples, only the mappings within the tracker
			return modelWithNewSubjects;
		}

		// Process all the statements in the arraylist for instance expression
		Resource newSubject = modelWithNewSubjects.createResource(subjectURI);
		// The model holds statements of this one instance, so every statement is moved onto the
		// single new subject.
		for (Statement statement : model.listStatements().toList()) {

			// Move the statement onto the new subject
			Property predicate = statement.getPredicate();
			RDFNode object = statement.getObject();
			modelWithNewSubjects.add(modelWithNewSubjects.createStatement(newSubject, predicate, object));
		}

		// If the transaction does not generate a type, use the one in the map
		if (!modelWithNewSubjects.contains(null, RDF.type, (RDFNode) null)) {
			// The rdf:type is taken from the map only when the interpreted statements produced
			// none.
			modelWithNewSubjects.add(modelWithNewSubjects.createStatement(newSubject, RDF.type, 
					instanceRootType));
		}

		// Track the resource mappings
		tracker.addMappings(instanceExpression.toString(), subjectURI, modelWithNewSubjects);
		return modelWithNewSubjects;
	}

	/**
	 * Looks up an existing instance matching the model, first among the instances already processed
	 * and then in the repository. Returns a new URI if none is found.
	 * @param model
	 * @return
	 */
	private String instanceLookup(Model model) {
		// Requires both an rdf:type and an rdfs:label in the model. The first of each is used.
		RDFNode type = model.listObjectsOfProperty(RDF.type).next();
		String label = model.listObjectsOfProperty(RDFS.label).next().toString();

		// If RDF-ized URI, use that instead of SPARQL lookup
		if (label.startsWith("http://")) {
			// A label that is already an http URI is taken as the instance URI and recorded as
			// existing, with no query.
			tracker.addExisting(label);
			return label;
		}

		String queryString;
		if (minimalMatchTypes.contains(type.toString())){
			queryString = ETLSparqlQueryBuilder.getResourceWithTypeAndLabel(model);
		} else {
			queryString = ETLSparqlQueryBuilder.getResourceWithAllProperties(model);
		}

		// Instances already produced for this row are searched before the repository. A repeated
		// value then resolves to the same URI instead of creating a duplicate.
		Model modelOfProcessedInstances = tracker.aggregateModel();
		QueryExecution qexec = QueryExecutionFactory.create(queryString, modelOfProcessedInstances);
		Set<String> candidateSubjectResources;
		try {
			ResultSet resultsFromLocalQuery = qexec.execSelect();
			candidateSubjectResources = getResourceUriFromResultSet(resultsFromLocalQuery);
		} finally {
			qexec.close();
		}

		if(candidateSubjectResources != null && !candidateSubjectResources.isEmpty()){
			// With several candidates, the first one returned is used.
			String subjectURI = candidateSubjectResources.iterator().next().toString();
			return subjectURI;
		}

		String repoQueryResult = repoService.getQueryProvider().query(repoService.getSessionId(), 
				queryString);

		candidateSubjectResources = getResourceUriFromResultSet(ResultSetFactory.fromXML(repoQueryResult));

		if (candidateSubjectResources == null || candidateSubjectResources.isEmpty()) {
			// A newly minted URI is not passed to addExisting. Only URIs found in the repository
			// or given directly are.
			return repoService.getNewInstanceIDs(1).get(0).toString();

		} else {
			String subjectURI = candidateSubjectResources.iterator().next().toString();
			tracker.addExisting(subjectURI);
			return subjectURI;
		}
	}
}
