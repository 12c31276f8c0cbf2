package org.dorrorix.datatools.etl.toolkit;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.List;

/**
 * The SPARQL of the ETL toolkit. The resource look-ups bind ?resource and are plain SPARQL over the default
 * graph: they run both against the repository and against the models of a row already transformed.
 */
public final class ETLSparqlQueryBuilder {

	/**
	 * Shared by every SELECT below, so each query can use the rdf: and rdfs: prefixes.
	 */
	private static final String PREFIXES = "PREFIX rdf: <" + RDF.getURI() + ">\nPREFIX rdfs: <" + RDFS.getURI() + ">\n";

	private ETLSparqlQueryBuilder() {
	}

	/**
	 * The resource (?r_subject) of the given type and label that holds (?any_predicate) the embedded resource
	 * (?r_object) of the given type and label.
	 */
	public static String getInfoAboutEmbedded(String embeddingName, String embeddingTypeUri, String embeddedLabel,
			String embeddedTypeUri) {
		// Names are compared through str(), so a label stored as a typed or language-tagged
		// literal still matches the plain text given here.
		return PREFIXES + "SELECT DISTINCT ?r_subject ?any_predicate ?r_object WHERE {\n"
				+ " ?r_subject a <" + embeddingTypeUri + "> ; rdfs:label ?sl ; ?any_predicate ?r_object .\n"
				+ " ?r_object a <" + embeddedTypeUri + "> ; rdfs:label ?ol .\n"
				+ " FILTER(str(?sl) = " + literal(embeddingName) + " && str(?ol) = " + literal(embeddedLabel) + ")\n}";
	}

	/** Resources of the type (or a subclass: any type) whose property has the value as text or URI. */
	public static String getResourceWithTypeAndPropertyValue(String typeUri, String propertyUri, String value) {
		// The subclass test uses rdfs:subClassOf*, so a resource typed with any descendant of
		// typeUri matches, not just a direct subclass.
		return PREFIXES + "SELECT DISTINCT ?resource WHERE {\n ?resource a ?type ; <" + propertyUri + "> ?v .\n"
				+ " FILTER(str(?v) = " + literal(value) + ")\n"
				+ " FILTER(?type = <" + typeUri + "> || EXISTS { ?type rdfs:subClassOf* <" + typeUri + "> })\n}";
	}

	/** Resources with the type(s) and label(s) of the model's one subject. */
	public static String getResourceWithTypeAndLabel(Model model) {
		// Types come before labels. Subjects are ignored, so statements about several subjects
		// would be merged into one pattern on ?resource.
		return resourceQuery(model.listStatements(null, RDF.type, (RDFNode) null).andThen(
				model.listStatements(null, RDFS.label, (RDFNode) null)).toList());
	}

	/** Resources with every statement of the model's one subject. */
	public static String getResourceWithAllProperties(Model model) {
		return resourceQuery(model.listStatements().toList());
	}

	public static String getResourceExistsQuery(String uri) {
		return "ASK { <" + uri + "> ?p ?o }";
	}

	/**
	 * Each statement becomes one triple pattern on ?resource. Statements whose object is a blank
	 * node add nothing, so an empty or blank-only list gives a pattern with no triples.
	 */
	private static String resourceQuery(List<Statement> statements) {
		StringBuilder q = new StringBuilder(PREFIXES).append("SELECT DISTINCT ?resource WHERE {\n");
		// Numbers the literal variables, so two literal statements get ?v0 and ?v1 and do not have
		// to share one value.
		int i = 0;
		for (Statement s : statements) {
			RDFNode o = s.getObject();
			if (o.isURIResource()) {
				q.append(" ?resource <").append(s.getPredicate().getURI()).append("> <").append(o.asResource().getURI())
						.append("> .\n");
			} else if (o.isLiteral()) {
				String v = "?v" + i++;
				q.append(" ?resource <").append(s.getPredicate().getURI()).append("> ").append(v).append(" . FILTER(str(")
						.append(v).append(") = ").append(literal(((Literal) o).getLexicalForm())).append(")\n");
			}
		}
		return q.append("}").toString();
	}

	/**
	 * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
	 * doubled again. For example a"b becomes "a\"b".
	 */
	private static String literal(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}
}
