package org.dorrorix.datatools;

import java.util.List;

import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.DCTERMS;
import org.dorrorix.model.vocabulary.EIREPO;

/**
 * The SPARQL the datatools send to the repository. Resource lists hold the resources that have a
 * workflow state and bind ?s (resource), ?t (type), ?l (label), ?state (workflow state) and, where
 * known, ?own (workflow owner), ?date (creation date).
 * Workspaces and workflow transitions are described in the repository with the terms below.
 */
public final class DatatoolsSparqlQueryBuilder {

    /**
     * Each term is a full URI in the repository namespace, and queries write it between angle
     * brackets rather than through the repo: prefix.
     */
    public static final String WORKSPACE = EIREPO.getNamespace() + "Workspace";
    public static final String WORKFLOW_TRANSITION = EIREPO.getNamespace() + "WorkflowTransition";
    public static final String HAS_WORKSPACE = EIREPO.getNamespace() + "hasWorkspace";
    public static final String HAS_INITIAL_STATE = EIREPO.getNamespace() + "hasInitialState";
    public static final String HAS_FINAL_STATE = EIREPO.getNamespace() + "hasFinalState";

    /**
     * Only queries that use rdfs: or repo: get these prefixes. getInstanceQuery and
     * getModifiedDatesQuery use full URIs and go without them.
     */
    private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
            + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
            + "PREFIX repo: <" + EIREPO.getNamespace() + ">\n";

    private DatatoolsSparqlQueryBuilder() {
    }

    /** @return resources (?resource) of the type whose label is exactly the given one */
    public static String getEIResourcesByLabelQuery(EIURI typeUri, String label) {
        // str() compares only the lexical form, so a label with a language tag or datatype still
        // matches, case sensitive. label must not be null, since literal() calls replace on it.
        return PREFIXES + "SELECT DISTINCT ?resource WHERE {\n ?resource a " + uri(typeUri)
                + " ; rdfs:label ?l .\n FILTER(str(?l) = " + literal(label) + ")\n}";
    }

    /** @return a CONSTRUCT of the resource's own statements */
    public static String getInstanceQuery(EIURI uri) {
        return "CONSTRUCT { " + uri(uri) + " ?p ?o } WHERE { " + uri(uri) + " ?p ?o }";
    }

    public static String getLabelQuery(EIURI uri) {
        return PREFIXES + "SELECT ?l WHERE { " + uri(uri) + " rdfs:label ?l } LIMIT 1";
    }

    /**
     * @param classUri, state, lab, owner each null for any; lab: resources that refer to it
     * @param referenced null, or the resource the listed resources must refer to
     * @param orderBy null for label
     * @param start, max the page; max &lt;= 0 for all
     */
    public static String getResourceListQuery(EIURI classUri, EIURI state, EIURI lab, EIURI owner,
            EIURI referenced, SortByProperties orderBy, int start, int max) {
        StringBuilder q = new StringBuilder(PREFIXES);
        // ?t binds every type of ?s, so a resource with two types gives a row for each. DISTINCT
        // drops only rows equal in all six variables.
        q.append("SELECT DISTINCT ?s ?t ?l ?state ?own ?date WHERE {\n ?s a ?t ; rdfs:label ?l .\n");
        if (isSet(classUri)) {
            q.append(" ?s a ").append(uri(classUri)).append(" .\n");
        }
        if (isSet(lab)) {
            // Any predicate may link to the lab. ?labProperty is not selected, so DISTINCT folds
            // the extra rows from several such predicates.
            q.append(" ?s ?labProperty ").append(uri(lab)).append(" .\n");
        }
        if (isSet(referenced)) {
            q.append(" ?s ?refProperty ").append(uri(referenced)).append(" .\n");
        }
        // The workflow state is required, so resources without one never appear. Owner and date
        // stay unbound when absent.
        q.append(" ?s repo:hasWorkflowState ?state .\n OPTIONAL { ?s repo:hasWorkflowOwner ?own }\n");
        q.append(" OPTIONAL { ?s <").append(DCTERMS.created.getURI()).append("> ?date }\n");
        if (isSet(state)) {
            q.append(" FILTER(?state = ").append(uri(state)).append(")\n");
        }
        if (isSet(owner)) {
            // A comparison with an unbound ?own is an error, which FILTER treats as false, so
            // unowned resources drop out when an owner is given.
            q.append(" FILTER(?own = ").append(uri(owner)).append(")\n");
        }
        // ?s as second key fixes the order of rows with equal sort values, which LIMIT and OFFSET
        // paging relies on.
        q.append("}\nORDER BY ?").append(orderBy == null ? SortByProperties.label.getVariable() : orderBy.getVariable())
                .append(" ?s");
        // Example: start 40, max 20 gives LIMIT 20 OFFSET 40, the third page of 20. A start of 0
        // or less adds no OFFSET.
        if (max > 0) {
            q.append(" LIMIT ").append(max);
        }
        if (start > 0) {
            q.append(" OFFSET ").append(start);
        }
        return q.toString();
    }

    /** @return ?s and ?date (dcterms:modified) of the resources */
    public static String getModifiedDatesQuery(List<EIURI> uris) {
        // An empty list gives VALUES ?s { }, which matches nothing. Resources without
        // dcterms:modified give no row.
        StringBuilder q = new StringBuilder("SELECT ?s ?date WHERE {\n VALUES ?s {");
        for (EIURI u : uris) {
            q.append(' ').append(uri(u));
        }
        return q.append(" }\n ?s <").append(DCTERMS.modified.getURI()).append("> ?date\n}").toString();
    }

    /** @return ?uri, ?label of the workspaces */
    public static String getWorkspacesQuery() {
        return PREFIXES + "SELECT ?uri ?label WHERE { ?uri a <" + WORKSPACE + "> ; rdfs:label ?label } ORDER BY ?label";
    }

    /** @return ?uri, ?label, ?from, ?to, ?ws of the transitions of the workspace (null: all) */
    public static String getWorkflowTransitionsQuery(EIURI workspace) {
        return PREFIXES + "SELECT ?uri ?label ?from ?to ?ws WHERE {\n ?uri a <" + WORKFLOW_TRANSITION
                + "> ; rdfs:label ?label ; <" + HAS_INITIAL_STATE + "> ?from ; <" + HAS_FINAL_STATE
                + "> ?to ; <" + HAS_WORKSPACE + "> ?ws .\n"
                + (isSet(workspace) ? " FILTER(?ws = " + uri(workspace) + ")\n" : "") + "} ORDER BY ?label";
    }

    /** @return ?s of the resources in the state, of the type, having predicate with object (text or URI); each null for any */
    public static String getResourcesByConditionsQuery(EIURI state, EIURI type, EIURI predicate, String object) {
        StringBuilder q = new StringBuilder(PREFIXES);
        q.append("SELECT DISTINCT ?s WHERE {\n ?s repo:hasWorkflowState ").append(uri(state)).append(" .\n");
        if (isSet(type)) {
            q.append(" ?s a ").append(uri(type)).append(" .\n");
        }
        q.append(" ?s ").append(isSet(predicate) ? uri(predicate) : "?p").append(" ?o .\n");
        if (object != null) {
            q.append(" FILTER(str(?o) = ").append(literal(object)).append(")\n");
        }
        return q.append("}").toString();
    }

    private static boolean isSet(EIURI uri) {
        // An EIURI whose string is empty counts as unset, the same as null.
        return uri != null && uri.toString().length() > 0;
    }

    private static String uri(EIURI uri) {
        // The URI text goes between the brackets as it is, with no escaping.
        return "<" + uri + ">";
    }

    private static String literal(String s) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
