package org.dorrorix.datatools.etl.utils;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.toolkit.load.Loader;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;

/**
 * Static helpers of both ETL engines: the toolkit (cell values, template headers, class groups, query results,
 * claim/release and workflow of loaded resources) and the server engine (map sub-models and statements).
 */
public class ETLUtils {

	/** Workflow transitions a load promotes new resources through (Draft → Curation → Published). */
	public static final EIEntity SEND_TO_CURATION = EIEntity.create(EIURI.create(EIREPO.getNamespace() + "WFT_SendToCuration"), "Send to curation");
	public static final EIEntity PUBLISH = EIEntity.create(EIURI.create(EIREPO.getNamespace() + "WFT_Publish"), "Publish");

	/**
	 * Marks a label that names a row column instead of a fixed value: "Ex:$COLUMN" reads COLUMN
	 * from the row.
	 */
	private static final String LITERAL_EXPRESSION = "Ex:$";

	private ETLUtils() {
	}

	// ---- toolkit

	/**
	 * A cell value as loaded: non-breaking spaces and control characters become spaces, runs of whitespace one
	 * space, and the ends are trimmed.
	 */
	public static String sanitize(String value) {
		return value.replace('\u00A0', ' ').replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
	}

	/**
	 * A template header as the key the map uses ("$" expressions written by MapGenerator): trimmed, upper case,
	 * parentheses removed, runs of whitespace turned into "_". "Cell line (human)" gives "CELL_LINE_HUMAN".
	 */
	public static String normalizeHeader(String header) {
		return header.trim().toUpperCase().replaceAll("\\s+", " ").replaceAll("\\(|\\)", "").replaceAll("\\s+", "_");
	}

	/**
	 * @return true when the class, or one of its superclasses, is one of the group's classes
	 */
	public static boolean isClassOrSuperClassInGroup(EIModelProvider modelProvider, EIClass eiClass, List<EIClass> group) {
		if (eiClass == null || group == null) {
			return false;
		}
		if (group.contains(eiClass)) {
			return true;
		}
		// Superclasses held by the class are preferred. The model provider is asked only when they
		// are null; an empty list is not replaced.
		List<EIClass> superClasses = eiClass.getSuperClasses();
		if (superClasses == null) {
			superClasses = modelProvider.getPath(eiClass.getEntity().getURI());
		}
		if (superClasses != null) {
			for (EIClass superClass : superClasses) {
				if (group.contains(superClass)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the values of the first variable (e.g. "resource") of a SPARQL XML result, one per solution
	 */
	public static String[] getInstanceURIFromXMLString(String sparqlXml) {
		List<String> uris = new ArrayList<String>();
		try {
			// Encoded as UTF-8 to match the parser. Every JVM supports UTF-8, so the catch below
			// is not expected to run.
			ResultSet results = ResultSetFactory.fromXML(new ByteArrayInputStream(sparqlXml.getBytes("UTF-8")));
			List<String> vars = results.getResultVars();
			while (results.hasNext()) {
				QuerySolution solution = results.next();
				// Only the first result variable is read. Unbound solutions are skipped, and
				// literals are given by toString.
				RDFNode node = solution.get(vars.get(0));
				if (node != null) {
					uris.add(node.isURIResource() ? node.asResource().getURI() : node.toString());
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return uris.toArray(new String[uris.size()]);
	}

	public static void claimResource(RepoService repoService, EIURI uri) {
		repoService.getWorkflowProvider().claim(repoService.getSessionId(), Arrays.asList(uri));
	}

	public static void releaseResource(RepoService repoService, EIURI uri) {
		repoService.getWorkflowProvider().release(repoService.getSessionId(), Arrays.asList(uri));
	}

	/**
	 * Moves a newly created (draft) resource to the requested state: DRAFT leaves it, CURATION sends it to
	 * curation, PUBLISH sends it to curation and publishes it.
	 */
	public static void workFlowTansistion(RepoService repoService, EIURI uri, Loader.Promote promote) {
		// DRAFT leaves the resource untouched. PUBLISH runs both transitions, curation first,
		// following Draft → Curation → Published.
		if (promote == Loader.Promote.CURATION || promote == Loader.Promote.PUBLISH) {
			repoService.getWorkflowProvider().transition(repoService.getSessionId(), Arrays.asList(uri), SEND_TO_CURATION);
		}
		if (promote == Loader.Promote.PUBLISH) {
			repoService.getWorkflowProvider().transition(repoService.getSessionId(), Arrays.asList(uri), PUBLISH);
		}
	}

	// ---- server engine

	/**
	 * @return the map's statements about the expression (the resource whose URI is the expression text)
	 */
	public static Model getsubModelByExpression(String expression, Model map) {
		// An expression with no statements in the map gives an empty model.
		return map.query(new SimpleSelector(map.getResource(expression), null, (RDFNode) null));
	}

	/** @return true when one of the statements gives an rdfs:label */
	public static boolean isLabelPresentInMap(Statement[] statements) {
		for (Statement statement : statements) {
			// Null entries are skipped.
			if (statement != null && statement.getPredicate().equals(RDFS.label)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the statements (a list that can be added to) with the expression's resource, as subject or object,
	 *         replaced by the given subject
	 */
	public static List<Statement> replaceExpressionWithURI(Statement[] statements, Resource subject, String expression) {
		List<Statement> replaced = new ArrayList<Statement>();
		for (Statement statement : statements) {
			// A blank-node subject has a null URI, so it never matches and is kept.
			Resource s = expression.equals(statement.getSubject().getURI()) ? subject : statement.getSubject();
			// isURIResource is checked first because getResource throws on a literal object.
			// Literals are kept.
			RDFNode o = statement.getObject().isURIResource() && expression.equals(statement.getResource().getURI())
					? subject : statement.getObject();
			// createStatement does not add to the model, so the source models are left unchanged.
			replaced.add(statement.getModel().createStatement(s, statement.getPredicate(), o));
		}
		return replaced;
	}

	/**
	 * @param subMap the statements of one ontology-term expression: its rdfs:label (a value, or "Ex:$COLUMN" read
	 *        from the row) and its rdf:type (the root class of the term)
	 * @return [0] the label (null when none), [1] the root class URI (null when none)
	 */
	public static String[] getLabelAndRootURI(Model subMap, Map<String, String> columnMap) {
		String label = null;
		String rootUri = null;
		for (Statement statement : subMap.listStatements().toList()) {
			RDFNode o = statement.getObject();
			if (statement.getPredicate().equals(RDFS.label)) {
				label = o.isLiteral() ? o.asLiteral().getLexicalForm() : o.toString();
				// A column missing from columnMap gives a null label. With several labels, the
				// last one wins.
				if (label.startsWith(LITERAL_EXPRESSION)) {
					label = columnMap.get(label.substring(LITERAL_EXPRESSION.length()));
				}
			} else if (statement.getPredicate().equals(RDF.type) && o.isURIResource()) {
				// With several URI types, the last one wins. Non-URI types are ignored.
				rootUri = o.asResource().getURI();
			}
		}
		return new String[] { label, rootUri };
	}
}
