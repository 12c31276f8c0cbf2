package org.dorrorix.datatools.etl.server.transformer;

import java.util.Map;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * An "Ex:$COLUMN" map object: the row's value of that column as a literal, on the map statement's
 * subject and predicate. An empty or missing value gives no statement.
 */
public class ObjectLiteralExpression extends Expression<Statement[]> {
	/**
	 * Expressions start with this prefix followed by the column name. SemiColonExpresson also uses
	 * it to find which objects name a column.
	 */
	public static final String OBJECT_LITERAL_EXPRESSION_MATCHER = "Ex:$";
	private String literalExpression;
	private Statement mapStatement;
	private Map<String, String> columnMap;

	public ObjectLiteralExpression(String literalExpression, Statement mapStatement, Map<String, String> columnMap) {
		this.literalExpression = literalExpression;
		this.mapStatement = mapStatement;
		this.columnMap = columnMap;
	}

	@Override
	public Statement[] interpret() {
		// The prefix is not checked here, so only expressions that start with it should be passed
		// in. For example, "Ex:$Name" looks up column "Name".
		String value = columnMap.get(literalExpression.substring(OBJECT_LITERAL_EXPRESSION_MATCHER.length()));
		if (value == null || value.trim().isEmpty()) {
			return new Statement[0];
		}
		// A fresh model only serves to build the statement, which is returned without being added
		// to any model.
		Model model = ModelFactory.createDefaultModel();
		return new Statement[] { model.createStatement(mapStatement.getSubject(), mapStatement.getPredicate(),
				value.trim()) };
	}

	@Override
	public Statement getExpressionStatement() {
		return mapStatement;
	}

	@Override
	public String getExpressionString() {
		return literalExpression;
	}
}
