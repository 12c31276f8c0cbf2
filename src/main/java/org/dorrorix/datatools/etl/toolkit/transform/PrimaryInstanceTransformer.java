package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ETLSparqlQueryBuilder;
import org.dorrorix.datatools.etl.toolkit.ExpressionToken;
import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.toolkit.extract.PropertyValues;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIURI;

/**
 * Extends {@link InstanceTransformer} and is used to handle Expression tokens NEWINSTANCE and TERM
 * within the map. Unlike the SecondaryInstanceTransformer, the PrimaryInstanceTransformer is responsible
 * for processing the main instances being added by an ETL job and checking for potentially existing
 * matches for them in the database.
 *
 */
public class PrimaryInstanceTransformer extends InstanceTransformer {

	final Property externalIDProperty;
	final String externalIDPropertyName;

	final boolean isPrimaryEmbedded;

	public PrimaryInstanceTransformer (RepoService repoService, Property externalIDProperty, Model mapModel, 
			Map<String, PropertyValues> row) {

		// Create the new transformer with a fresh tracker
		super(repoService, mapModel, mapModel.getResource(ExpressionToken.NEWINSTANCE.getValue()), 
				row, new MapTracker());

		// Must be set before the embedded check below and before getPrimaryResourceUri, which both
		// read instanceRootType.
		instanceRootType = getRootType(instanceExpression);
		this.externalIDProperty = externalIDProperty;

		// Get an associated property name from the property URI. The property must always be a literal property.
		if (externalIDProperty != null) {
			externalIDPropertyName = getPropertyNameFromPropertyUri(externalIDProperty);
		} else {
			// Without an external ID property, getPrimaryResourceUri always mints a new URI for
			// the main instance.
			externalIDPropertyName = "";
		}

		// Determine whether the primary instance is embedded
		List<EIClass> embeddedClasses = repoService.getModelProvider()
				.getClassesInGroup(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE);
		EIClass rootClass = repoService.getModelProvider()
				.getEIClass(EIURI.create(instanceRootType.getURI()));
		// Decides which post-processing transform() applies. An embedded main instance is attached
		// to an existing embedding resource instead of being matched by external ID.
		isPrimaryEmbedded = ETLUtils.isClassOrSuperClassInGroup(
				repoService.getModelProvider(), rootClass, embeddedClasses);
	}

	public PrimaryInstanceTransformer (RepoService repoService, Model mapModel, Map<String, PropertyValues> row) {

		// Create the transformer without an external ID
		this(repoService, null, mapModel, row);
	}


	@Override
	/**
	 * Transforms main instance represented in the map to an RDF model. First, all the referenced
	 * instances that are related to the main instance are processed and transformed. Then the main 
	 * instance is processed and transformed. The referenced instance tracker is shared between
	 * the two phases.
	 */
	public Model transform() {

		// Phase 1. Process and transform all referenced instances
		Model referencedInstancesModel = transformReferencedInstances();

		// Phase 2. Process and transform the main instance
		prepareInstance();
		Model model = ModelFactory.createDefaultModel();
		for (Interpreter interpreter : interpreters) {
			Model partialModel = interpreter.interpret();
			if (partialModel != null) {
				model.add(partialModel);
			}
		}

		// Since the referenced instances are already processed, the URIs under the instanceExpression can
		// be combined to get a single value for the main instance
		if (isPrimaryEmbedded) {
			// Only the main instance's triples go through post-processing. The referenced
			// instances' triples are added after the URI substitution, unchanged.
			return postProcessModelForEmbedded(model).add(referencedInstancesModel);
		} else {
			return postProcessModel(model).add(referencedInstancesModel);
		}
	}

	/**
	 * Processes the part of the map that describes the referenced instances. Returns the RDF model for
	 * those referenced instances.
	 */
	private Model transformReferencedInstances() {

		// Iterate over all resource subjects (except for instanceExpression) in the map
		List<Resource> subjects = mapModel.listSubjects().toList();
		Model referencedInstancesModel = ModelFactory.createDefaultModel();
		for (Resource subject : subjects) {

			// Don't process the main instance yet
			// Term statements are ignored inside Referenced Instance OMC's
			ExpressionToken token = ExpressionToken.getToken(subject.getURI());
			// Each remaining subject is a referenced node. It gets a sub-map holding only its own
			// statements, so the SecondaryInstanceTransformer sees a single subject.
			if (!token.equals(ExpressionToken.NEWINSTANCE) && !token.equals(ExpressionToken.TERM)) {

				// Get the map model for the referenced node
				Model referencedNodeMapModel = mapModel.query(
						new SimpleSelector(subject, null, (RDFNode) null));

				// Send the referenced instance map to be processed
				InstanceTransformer processorForReferencedNode = new SecondaryInstanceTransformer(
						repoService, referencedNodeMapModel, getRootType(subject), row, tracker);
				referencedInstancesModel.add(processorForReferencedNode.transform());
			}
		}

		return referencedInstancesModel;
	}

	/**
	 * Processes the part of the map that describes the main instance. Only one version of the main instance
	 * can be processed on a given row. 
	 */
	private void prepareInstance() {

		// The main instance should only ever have one version
		List<Statement> mainInstanceMapStatements = mapModel.listStatements(instanceExpression, 
				null, (RDFNode) null).toList();

		// Create the new interpreters
		for (Statement statement : mainInstanceMapStatements) {
			addInterpreter(statement);
		}
	}

	/**
	 * Processes the model transformed from the map for the main instance. In contrast to the  
	 * postProcessModel() method in the SecondaryInstanceTransformer, the postprocessing of the main 
	 * instance uses the external ID mechanism to pick a single matching instance.
	 * @param model The transformed model
	 * @return Processed model
	 */
	private Model postProcessModel (Model model) {

		// Nothing to process for an empty model
		if (model.isEmpty()) {
			return model;
		}

		String primaryResourceUri = getPrimaryResourceUri();

		return replaceUris(model, primaryResourceUri);
	}



	/**
	 * Processes the model transformed from the map for an embedded main instance. The embedding
	 * resource is looked up by the MAIN RESOURCE NAME and MAIN RESOURCE TYPE values of the row, and
	 * its triples are added to the model.
	 * @param oldModel The transformed model
	 * @return Processed model
	 */
	private Model postProcessModelForEmbedded (Model oldModel) {
		if (oldModel.isEmpty()) {
			return oldModel;
		}

		PropertyValues embeddingResourceNames = row.get(ETLUtils.normalizeHeader("MAIN RESOURCE NAME"));
		PropertyValues embeddingResourceTypes = row.get(ETLUtils.normalizeHeader("MAIN RESOURCE TYPE"));
		if ((embeddingResourceNames != null) && (embeddingResourceTypes != null) && 
				(embeddingResourceNames.hasValues()) && embeddingResourceTypes.hasValues()) {
			// Requires the transformed model to hold an rdfs:label literal and an rdf:type
			// resource on instanceExpression. These feed the lookup of the embedding resource.
			String embeddedLabel = oldModel.getProperty(instanceExpression, RDFS.label).getLiteral().getString();
			String embeddedTypeUri = oldModel.getProperty(instanceExpression, RDF.type).getResource().getURI();

			// Create and execute query to find the embedded instance
			String query = ETLSparqlQueryBuilder.getInfoAboutEmbedded(embeddingResourceNames
					.getFirstValue(), embeddingResourceTypes.getFirstValue(), embeddedLabel, embeddedTypeUri);
			String queryResult = repoService.getQueryProvider().query(repoService.getSessionId(), query);

			// Collect first resource returned (if any)
			ResultSet results = ResultSetFactory.fromXML(queryResult);
			if ((results == null) || (!results.hasNext())) {
				throw new ETLException("Could not find main instance named: " 
						+ embeddingResourceNames.getFirstValue() 
						+ " for embedded instance: " + embeddedLabel);
			}

			// Retrieve URIs and validate only one result
			QuerySolution solution = results.nextSolution();
			// Exactly one solution is accepted. Zero or several candidates fail the row.
			if (results.hasNext()) {
				throw new ETLException("Found more than one candidate main instance for embedded instance: " 
						+ embeddedLabel);
			}
			// These variable names must match the ones in the query built by getInfoAboutEmbedded.
			if (!solution.contains("r_subject") || !solution.contains("any_predicate") 
					|| !solution.contains("r_object")) {
				throw new ETLException("Could not find main instance named: " 
						+ embeddingResourceNames.getFirstValue() 
						+ " for embedded instance: " + embeddedLabel);
			}

			// Determine predicate and resource URIs
			String embeddingUri = solution.getResource("r_subject").getURI();
			String embeddingProperty = solution.getResource("any_predicate").getURI();
			String embeddedUri = solution.getResource("r_object").getURI();

			// Add embedding resource triples to model
			Resource embedding = oldModel.createResource(embeddingUri);
			// Emits the embedding resource's type, its label and its link to the embedded
			// instance. The embedded instance then takes the URI already stored in the repository,
			// rather than a newly minted one.
			oldModel.add(oldModel.createStatement(embedding, RDF.type, 
					oldModel.createResource(embeddingResourceTypes.getFirstValue())));
			oldModel.add(oldModel.createStatement(embedding, RDFS.label, embeddingResourceNames.getFirstValue()));
			oldModel.add(oldModel.createStatement(oldModel.createResource(embeddingUri), 
					oldModel.createProperty(embeddingProperty), oldModel.createResource(embeddedUri)));

			// Change URIs
			return replaceUris(oldModel, embeddedUri);
		} else {
			throw new ETLException("Embedded instance cannot be processed without values for both "
					+ "MAIN RESOURCE NAME and MAIN RESOURCE TYPE");
		}
	}

	/**
	 * Replaces all occurrences of the main instance expression with a valid URI
	 * @param model Instance model
	 * @param primaryResourceUri The URI that will replace the main instance token
	 * @return New model with URIs replaced
	 */
	private Model replaceUris(Model model, String primaryResourceUri) {

		// Replace the main instance expression with a valid URI
		Model modelWithPrimaryResource = ModelFactory.createDefaultModel();
		Resource primaryResource = modelWithPrimaryResource.createResource(primaryResourceUri);
		for (Statement statement : model.listStatements().toList()) {

			// Substitute for resource in subject position
			if (statement.getSubject().equals(instanceExpression)) {
				modelWithPrimaryResource.add(modelWithPrimaryResource.createStatement(primaryResource, 
						statement.getPredicate(), statement.getObject()));

				// Substitute for resource in object position
			} else if (statement.getObject().equals(instanceExpression)) {
				modelWithPrimaryResource.add(modelWithPrimaryResource.createStatement(statement.getSubject(),
		                statement.getPredicate(), primaryResource));

			// Do not replace
			} else {
				modelWithPrimaryResource.add(statement);
			}
		}
		return modelWithPrimaryResource;
	}


	/**
	 * Determines the URI of the main instance using the external ID. A new URI is created if no
	 * existing instance matches.
	 * @return URI of the main instance
	 */
	private String getPrimaryResourceUri() {

		// Make sure the external ID property is not null
		if (externalIDPropertyName == null || externalIDPropertyName.isEmpty()) {
			// Each call to getNewInstanceIDs(1) mints one fresh URI for the main instance.
			return repoService.getNewInstanceIDs(1).get(0).toString();
		}

		// Make sure the row contains a value for the external ID property
		if (row.get(externalIDPropertyName) == null || !row.get(externalIDPropertyName).hasValues()) {
			return repoService.getNewInstanceIDs(1).get(0).toString();
		}

		// Create and execute the query
		String query = ETLSparqlQueryBuilder.getResourceWithTypeAndPropertyValue(instanceRootType
				.getURI(), externalIDProperty.getURI(), row.get(externalIDPropertyName).getFirstValue());
		String queryResult = repoService.getQueryProvider().query(repoService.getSessionId(), query);

		// Query the repo and return matching URIs. If none are found, make up a new one.
		Set<String> foundUris = getResourceUriFromResultSet(ResultSetFactory.fromXML(queryResult));

		// If no matches, create new URI
		if (foundUris.isEmpty()) {
			return repoService.getNewInstanceIDs(1).get(0).toString();

			// If there is more than one matching instance, throw an exception
		} else if (foundUris.size() > 1) {
			// Several existing matches are ambiguous, so the row is rejected rather than one of
			// them being picked.
			throw new ETLException("Found more than one existing resources that match externalID: " 
					+ row.get(externalIDPropertyName));

			// If exactly one matching instance, return the existing URI
		} else {
			// Exactly one match: the row updates that existing instance.
			return foundUris.iterator().next();
		}
	}

	/**
	 * Finds property name for the external id. There always must be a corresponding literal property
	 * in the map that stores the same value for an instance.
	 * @param externalIDProperty Property specified as external ID
	 * @return The property key associated with this external ID
	 * @throws ETLException If there is no property value for a given property URI or of the property
	 * class is not literal.
	 */
	private String getPropertyNameFromPropertyUri(Property externalIDProperty) {

		// If the property cannot be found in the map
		try {
			// The external ID property must appear as a predicate on the main instance in the map.
			// Its literal object names the row column that holds the ID.
			if (!mapModel.contains(instanceExpression, externalIDProperty)) {
				throw new ETLException("Map does not contain property specied as externalID: " 
						+ externalIDProperty.getURI());
			}

			// Get the object of the first statement that has the external ID Property specified 
			RDFNode node = mapModel.listObjectsOfProperty(instanceExpression, externalIDProperty).next();
			// Only the first object is used if the property appears more than once.
			String mapObjectExpression = node.asLiteral().getLexicalForm();
			String propertyKey = getPropertyName(mapObjectExpression);
			ExpressionToken expression = ExpressionToken.getToken(mapObjectExpression);

			// Only literal property classes are allowed for external IDs
			if (expression != ExpressionToken.LITERAL) {
				throw new ETLException("Only literal properties can be used as external IDs: " 
						+ externalIDProperty.getURI());
			}
			return propertyKey;
		} catch (Exception e) {
			// Every failure above, including the literal check, ends here and is reported with
			// this one message.
			throw new ETLException("Map does not contain the property specified as externalID: " 
					+ externalIDProperty.getURI());
		}
	}

	/**
	 * Looks up an existing instance in the repository matching the given model. Returns the first
	 * matching URI, or a new URI if none match. Currently not used.
	 * @param model
	 * @return
	 */
	private  String repositoryLookup(Model model){

		RDFNode type= model.listObjectsOfProperty(RDF.type).next();
		String query;
		// Types listed in minimalMatchTypes are matched by type and label only. All others must
		// match on every property.
		if (minimalMatchTypes.contains(type.toString())){
			query = ETLSparqlQueryBuilder.getResourceWithTypeAndLabel(model);
		}
		else {
			query = ETLSparqlQueryBuilder.getResourceWithAllProperties(model);
		}
		String instance = repoService.getQueryProvider().query(repoService.getSessionId(), query);

		String[] instanceURI = ETLUtils.getInstanceURIFromXMLString(instance);

		// Multiple matches are not treated as an error
		if (instanceURI.length > 1){
		}
		String subjectURI;
		if (instanceURI.length == 0) {
			subjectURI = repoService.getNewInstanceIDs(1).get(0).toString();
		} else {
			// With several matches, the first one returned is used.
			subjectURI = instanceURI[0];
		}
		return subjectURI;

	}
}
