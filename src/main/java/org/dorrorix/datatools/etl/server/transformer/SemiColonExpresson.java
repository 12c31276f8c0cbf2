package org.dorrorix.datatools.etl.server.transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;

/**
 * Splits a sub-map on the ";"-separated values of the columns its "Ex:$COLUMN" objects name: model i
 * holds the sub-map with each such object replaced by the i-th value of its column (statements whose
 * column has no i-th value are left out). Cells "a;b" give two models; with no separated values the
 * result is one model.
 */
public class SemiColonExpresson {
	public static final String SEPARATOR = ";";
	private Model subMap;
	private Map<String, String> columnMap;

	public SemiColonExpresson(Model subMap, Map<String, String> columnMap) {
		this.subMap = subMap;
		this.columnMap = columnMap;
	}

	public Model[] interpret() {
		List<Statement> statements = subMap.listStatements().toList();
		List<String[]> valuesOfStatements = new ArrayList<String[]>();
		// Starts at 1, so a sub-map with no column objects, or with only empty cells, still gives
		// one model.
		int count = 1;
		for (Statement statement : statements) {
			String[] values = getValues(statement.getObject());
			valuesOfStatements.add(values);
			// Constant objects give null and never change the count.
			if (values != null && values.length > count) {
				count = values.length;
			}
		}
		Model[] models = new Model[count];
		for (int i = 0; i < count; i++) {
			models[i] = ModelFactory.createDefaultModel();
			for (int s = 0; s < statements.size(); s++) {
				Statement statement = statements.get(s);
				String[] values = valuesOfStatements.get(s);
				// Statements with constant objects are copied into every model.
				if (values == null) {
					models[i].add(statement);
				} else if (i < values.length) {
					models[i].add(statement.getSubject(), statement.getPredicate(), values[i]);
				}
			}
		}
		return models;
	}

	/**
	 * @return the non-empty trimmed values of the column an "Ex:$COLUMN" object names, or null for
	 *         any other object
	 */
	private String[] getValues(RDFNode object) {
		// A literal is compared by its lexical form and a resource by its URI, so "Ex:$COL" is
		// recognised either way.
		String text = object.isLiteral() ? object.asLiteral().getLexicalForm() : object.toString();
		if (!text.startsWith(ObjectLiteralExpression.OBJECT_LITERAL_EXPRESSION_MATCHER)) {
			return null;
		}
		String cell = columnMap.get(text.substring(ObjectLiteralExpression.OBJECT_LITERAL_EXPRESSION_MATCHER.length()));
		List<String> values = new ArrayList<String>();
		// A missing column gives an empty array, not null, so its statement appears in no model.
		if (cell != null) {
			for (String value : cell.split(SEPARATOR)) {
				// Empty pieces are skipped, so "a;;b " gives the two values "a" and "b".
				if (!value.trim().isEmpty()) {
					values.add(value.trim());
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}
}
