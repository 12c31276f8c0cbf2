/*
 * Turns one resource-making map object into statements. It first extracts the map statements whose
 * subject is the expression and runs a nested MapInterpreter over them with the same row's
 * columns. Only when the result contains a label does it ask the repository for a new URI. It then
 * replaces the expression with that URI and adds the link from the parent statement's subject.
 * Every call that finds a label mints a fresh URI.
 */
package org.dorrorix.datatools.etl.server.transformer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.server.RepoService;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.datatools.model.AnnotationFormModel;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * An "Ex:e+$NAME" map object: one new linked resource described by the map statements whose subject
 * is the expression, named by the repository and linked from the map statement's subject through its
 * predicate. Without a label among its statements no resource is made.
 */
public class ResourceExpression extends Expression<Statement[]> {
	private String resourceExpression;
	private Map<String, String> columnMap;
	private Statement mapStatement;
	private Model mapModel;
	private AnnotationFormModel anntModel;
	private RepoService repoService;

	public ResourceExpression(String resourceExpression, Map<String, String> columnMap, Statement mapStatement,
			Model mapModel, AnnotationFormModel anntModel, RepoService repoService) {
		this.resourceExpression = resourceExpression;
		this.columnMap = columnMap;
		this.mapStatement = mapStatement;
		this.mapModel = mapModel;
		this.anntModel = anntModel;
		this.repoService = repoService;
	}

	@Override
	public Statement[] interpret() {
		try {
			Model subNodeModel = ETLUtils.getsubModelByExpression(resourceExpression, mapModel);
			Statement[] statementAry = new MapInterpreter(mapModel, subNodeModel, columnMap, resourceExpression,
					mapStatement, anntModel, repoService).interpret();
			// No URI is requested when the row leaves the resource without a label, so blank rows
			// use up no repository IDs.
			if (statementAry == null || !ETLUtils.isLabelPresentInMap(statementAry)) {
				return new Statement[0];
			}
			Resource subject = repoService.getNewResourceFromRepository(subNodeModel);
			List<Statement> statementList = ETLUtils.replaceExpressionWithURI(statementAry, subject, resourceExpression);
			// Added after the rewrite so the link points to the minted URI rather than to the
			// expression.
			statementList.add(subNodeModel.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(), subject));
			return statementList.toArray(new Statement[statementList.size()]);
		} catch (IOException e) {
			// An IOException from the calls above is wrapped in an unchecked exception, because
			// interpret declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Statement getExpressionStatement() {
		return mapStatement;
	}

	@Override
	public String getExpressionString() {
		return resourceExpression;
	}
}
