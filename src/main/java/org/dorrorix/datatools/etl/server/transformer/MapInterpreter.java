/*
 * Turns a mapping model into the statements of one instance by building a list of expressions in
 * the constructor and running them in interpret. The primary constructor mints the main subject,
 * registers it in the MapInterpreterTracker singleton under PRIMARY_INSTANCE_EXPRESSION_MATCHER,
 * and keeps only map statements whose subject URI is that matcher. The secondary constructor, used
 * by EmbeddedExpression, keeps every statement of a sub-model. interpret either runs each
 * expression or, if the tracker already holds resources for its expression string, only links to
 * those resources; it also records resources produced by resource, ontology and embedded
 * expressions. The result therefore depends on what earlier interpretations stored in the shared
 * tracker.
 */
package org.dorrorix.datatools.etl.server.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dorrorix.datatools.etl.server.RepoService;
import org.dorrorix.datatools.model.AnnotationFormModel;

public class MapInterpreter extends Expression<Statement[]> {
	/**
	 * Filled only by prepareExpressionStack during construction, in the order the model's
	 * statement iterator yields them; interpret walks it in that same order.
	 */
	private List<Expression> expressionList = new ArrayList<Expression>();
	private RepoService repoService;
	private Model mapModel;
	private static Logger logger = Logger.getLogger(MapInterpreter.class);
	/**
	 * Also begins with Ex:e+$, so statements whose object is this matcher are routed to
	 * ResourceExpression by prepareExpressionStack.
	 */
	public static final String PRIMARY_INSTANCE_EXPRESSION_MATCHER = "Ex:e+$NEW_INSTANCE";
	private String expressionString;
	private Statement expressionStatement;
	private AnnotationFormModel anntModel;
	/**
	 * Set only by the primary constructor; it stays null for embedded interpreters, and that null
	 * is what selects the return path at the end of interpret.
	 */
	Resource mainNodesubject;

	// Constructor for main (primary) instance
	public MapInterpreter(Model mapModel, Map<String, String> columnMap,
			AnnotationFormModel anntModel, RepoService repoService)
			throws IOException {
		// Fields are set before evaluatePrimaryInstance runs because prepareExpressionStack passes
		// anntModel and repoService into the expressions it builds.
		this.repoService = repoService;
		this.mapModel = mapModel;
		this.expressionString = PRIMARY_INSTANCE_EXPRESSION_MATCHER;
		this.anntModel = anntModel;
		this.expressionStatement = null;
		repoService.getDatatoolsConfiguration()
				.getDatatoolsRepositoryNamespace();
		evaluatePrimaryInstance(mapModel, columnMap);
	}

	// Constructor for embedded expression
	public MapInterpreter(Model primaryMapModel, Model secondaryModel,
			Map<String, String> columnMap, String expressionString,
			Statement expressionStatement, AnnotationFormModel anntModel,
			RepoService repoService) throws IOException {
		this.repoService = repoService;
		// The field keeps the primary model, not the sub-model, so expressions built from the
		// secondary model's statements still receive the whole mapping model.
		this.mapModel = primaryMapModel;
		this.expressionString = expressionString;
		this.expressionStatement = expressionStatement;
		this.anntModel = anntModel;
		repoService.getDatatoolsConfiguration()
				.getDatatoolsRepositoryNamespace();
		evaluateSecondaryInstance(secondaryModel, columnMap);
	}

	private void evaluatePrimaryInstance(Model mapModel,
			Map<String, String> columnMap) {
		// Scratch model used only to create statements; the main subject is minted here and
		// registered in the tracker before any expression is built, so later lookups of the
		// primary matcher find it.
		Model modelTocreateStatments = ModelFactory.createDefaultModel();
		mainNodesubject = this.repoService
				.getNewResourceFromRepository(modelTocreateStatments);
		putInMap(MapInterpreterTracker.getInstance()
				.getMapOfExpressionStringToResourceURI(),
				PRIMARY_INSTANCE_EXPRESSION_MATCHER, mainNodesubject);
		StmtIterator subIter = mapModel.listStatements();
		while (subIter.hasNext()) {
			Statement stmtMap = subIter.nextStatement();
			Resource subjectMap = stmtMap.getSubject();
			RDFNode objectMap = stmtMap.getObject();
			Property property = stmtMap.getPredicate();
			// Rewritten copy (mainSubject, property, object); only statements whose subject URI
			// equals the primary matcher become expressions, and all other map statements are
			// ignored here.
			Statement expToURIStatementMap = modelTocreateStatments
					.createStatement(mainNodesubject, property, objectMap);
			if (subjectMap.getURI().equals(PRIMARY_INSTANCE_EXPRESSION_MATCHER)) {
				prepareExpressionStack(mapModel, columnMap,
						expToURIStatementMap, objectMap);
			}
		}
	}

	private void evaluateSecondaryInstance(Model submapModel,
			Map<String, String> columnMap) {
		// No subject filter and no rewrite: each statement of the sub-model becomes an expression
		// exactly as it stands.
		StmtIterator subIter = submapModel.listStatements();
		while (subIter.hasNext()) {
			Statement stmtMap = subIter.nextStatement();
			RDFNode objectMap = stmtMap.getObject();
			prepareExpressionStack(mapModel, columnMap, stmtMap, objectMap);
		}
	}

	private void prepareExpressionStack(Model mapModel,
			Map<String, String> columnMap, Statement stmtMap, RDFNode objectMap) {
		// Branch order matters: the Ex:e+$ check runs first, and any object string matching none
		// of the prefixes becomes a PlainStatementExpression that passes the statement through
		// unchanged.
		if (objectMap.toString().startsWith("Ex:e+$")) {
			Expression<Statement[]> resourceExpression = new ResourceExpression(
					objectMap.toString(), columnMap, stmtMap, mapModel,
					anntModel, repoService);
			this.expressionList.add(resourceExpression);
		} else if (objectMap.toString().startsWith(
				ObjectLiteralExpression.OBJECT_LITERAL_EXPRESSION_MATCHER)) {
			Expression<Statement[]> objectExpression = new ObjectLiteralExpression(
					objectMap.toString(), stmtMap, columnMap);
			this.expressionList.add(objectExpression);
		} else if (objectMap.toString().startsWith(
				OntologyExpression.ONTOLOGY_EXPRESSION_MATCHER)) {
			Expression<Statement[]> ontologyExpression = new OntologyExpression(
					objectMap.toString(), stmtMap, mapModel, anntModel,
					columnMap, repoService);
			this.expressionList.add(ontologyExpression);
		} else if (objectMap.toString().startsWith(
				EmbeddedExpression.EMBEDDED_CLASS_EXPRESSION_MATCHER)) {
			Expression<Statement[]> embeddedClassExpression = new EmbeddedExpression(
					objectMap.toString(), columnMap, stmtMap, mapModel,
					anntModel, repoService);
			this.expressionList.add(embeddedClassExpression);
		} else {
			Expression<Statement[]> plainStatementExpression = new PlainStatementExpression(
					stmtMap);
			this.expressionList.add(plainStatementExpression);
		}
	}

	@Override
	public Statement[] interpret() {
		ArrayList<Statement> statementList = new ArrayList<Statement>();
		for (Expression<Statement[]> expression : expressionList) {
			// A tracked expression string means resources were already produced for it (the main
			// subject, or objects recorded by earlier interpretations), so in this branch the
			// expression is not run and only link statements are made.
			if (MapInterpreterTracker.getInstance()
					.getMapOfExpressionStringToResourceURI().keySet()
					.contains(expression.getExpressionString())) {
				Statement expressionStatement = expression
						.getExpressionStatement();
				List<Resource> lstResource = MapInterpreterTracker
						.getInstance().getMapOfExpressionStringToResourceURI()
						.get(expression.getExpressionString());
				Model modelTocreateStatments = ModelFactory
						.createDefaultModel();
				for (Resource resource : lstResource) {
					Statement newStatement;
					// if there is no object in map (i.e the primary instance is
					// object in this case)
					if (this.getExpressionStatement() == null) {
						// Primary interpreter: each link is (main subject, expression predicate,
						// tracked resource).
						newStatement = modelTocreateStatments
								.createStatement(this.getMainSubject(),
										expressionStatement.getPredicate(),
										resource);
					} else {
						// Embedded interpreter: the subject is the object of this interpreter's
						// own expression statement, cast to Resource, so that object must be a
						// resource node.
						newStatement = modelTocreateStatments
								.createStatement((Resource) this
										.getExpressionStatement().getObject(),
										expressionStatement.getPredicate(),
										resource);
					}
					statementList.add(newStatement);
				}
			} else {
				// Object-literal and plain expressions, and the primary instance itself, are
				// excluded from tracking; for the rest, objects of returned statements whose
				// predicate equals the expression statement's predicate are appended under the
				// expression string.
				Statement[] statementAry = expression.interpret();
				if (!(expression instanceof ObjectLiteralExpression)
						&& !(expression instanceof PlainStatementExpression)
						/*
						 * Plain statement expression is not embedded and hence
						 * direct statements present in the map are of the type
						 * Plain statement expression this statement should be
						 * ignored from tracking the subject
						 */
						&& !(expression.getExpressionString()
								.equals(PRIMARY_INSTANCE_EXPRESSION_MATCHER))) {
					for (Statement statement : statementAry) {
						if (statement.getPredicate().equals(
								expression.getExpressionStatement()
										.getPredicate())) {
							if (logger.isDebugEnabled()) {
								logger.debug("expression string "
										+ expression.getExpressionString());
							}
							/*
							 * For all the Embedded Expression, which will create
							 * the map interpreter, we need a Statements pair
							 * which we call as expressionStatement which should
							 * be, by convention, of the format
							 * <Ex:parent_map_instance><predicate><Ex_expression>
							 * it could be of the format <Ex:e+$High
							 * Throughput>(subject)
							 * <rdf:type>(predicate)<Ex:emb(object)>(expression)
							 * OR <Ex:e+$BRCT
							 * Assay>(subject)<hasDevelopmentCategory
							 * >(predicate)<Ex:emb(object)>(expression) besides
							 * any expression statement triplet used by embedded
							 * Expression it is important that we take the
							 * object of the pair whose predicate is same as the
							 * predicate of expressionStatement. In this case its
							 * Ex:emb(objetct). and then pair up with this
							 * resource object (Say Collagen)
							 */

							putInMap(
									MapInterpreterTracker.getInstance()
											.getMapOfExpressionStringToResourceURI(),
									expression.getExpressionString(),
									(Resource) statement.getObject());
						}
					}
				}
				// A null result adds nothing to the list.
				if (statementAry == null) {
					continue;
				}
				statementList.addAll(Arrays.asList(statementAry));
			}
		}
		// Only the primary interpreter rewrites objects equal to the primary matcher into the main
		// subject.
		if (mainNodesubject != null) {
			return replaceMainNodeExpressionByMainNodeSubject(statementList);
		} else {
			return statementList.toArray(new Statement[statementList.size()]);
		}
	}

	private Statement[] replaceMainNodeExpressionByMainNodeSubject(
			List<Statement> statementList) {
		// Output keeps the input order and length; i tracks the position in the list.
		Statement[] statementAryToReturn = new Statement[statementList.size()];
		int i = 0;
		for (Statement stmt : statementList) {
			// Example: a statement (s, p, Ex:e+$NEW_INSTANCE) becomes (s, p, mainSubject), while
			// every other statement is copied as is.
			if (stmt.getObject().toString()
					.equals(PRIMARY_INSTANCE_EXPRESSION_MATCHER)) {
				Statement changedStatement = stmt
						.changeObject(this.getMainSubject());
				statementAryToReturn[i] = changedStatement;
			} else {
				statementAryToReturn[i] = stmt;
			}
			i++;
		}
		return statementAryToReturn;
	}

	public Resource getMainSubject() {
		return mainNodesubject;
	}

	class PlainStatementExpression extends Expression<Statement[]> {
		private Statement mapStatement;
		private Model mapModel;

		public PlainStatementExpression(Statement mapStatement) {
			this.mapStatement = mapStatement;
		}

		@Override
		public Statement[] interpret() {
			// Returns the map statement unchanged as a one-element array.
			return new Statement[] { mapStatement };
		}

		@Override
		public String getExpressionString() {
			// The object's string form is the key checked against the tracker in interpret, so a
			// plain statement whose object matches a tracked string is turned into links.
			return mapStatement.getObject().toString();
		}

		@Override
		public Statement getExpressionStatement() {
			return mapStatement;
		}
	}

	/*
	 * Returns PRIMARY_INSTANCE_EXPRESSION_MATCHER when this interpreter was
	 * created for the input map (primary instance), or the embedded
	 * expression string when it was created by an embedded expression.
	 */
	@Override
	public String getExpressionString() {
		return expressionString;
	}

	@Override
	public Statement getExpressionStatement() {
		return this.expressionStatement;
	}

	/**
	 * Appends to the list already stored under key, or creates a one-element list; duplicates are
	 * kept, so a resource stored twice yields two identical links later.
	 */
	private static void putInMap(Map<String, List<Resource>> mapInstanceExp_URI, String key, Resource value) {
		List<Resource> strAry = mapInstanceExp_URI.get(key);
		if (strAry != null) {
			strAry.add(value);
		} else {
			List<Resource> list = new ArrayList<Resource>();
			list.add(value);
			mapInstanceExp_URI.put(key, list);
		}
	}
}
