package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ExpressionToken;
import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.toolkit.extract.PropertyValues;
import org.dorrorix.model.vocabulary.FOAF;

/**
 * 
 * This object provides utilities for materializing data using a resource in the mapping.
 * The data being materialized is kept in a map of property names to property values,
 * and the directives for this process are kept in the map model.
 * 
 */
public abstract class InstanceTransformer {

    /*
     * types that are matched with minimal criteria
     */
    protected static final Set<String> minimalMatchTypes = new HashSet<String>() {

        // Double-brace initialization creates an anonymous HashSet subclass, which is why it
        // declares a serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            add(FOAF.person.getURI());
        }
    };

    protected final List<Interpreter> interpreters = new ArrayList<Interpreter>();
    protected final RepoService repoService;
    protected final Model mapModel;
    protected final Map<String, PropertyValues> row;
    protected final MapTracker tracker;
    protected final Map<String, Resource> termRootTypes = new HashMap<String, Resource>();
    protected final Resource instanceExpression;
    /**
     * This starts out null and is not set here. TERM type statements pass it to TermInterpreter,
     * so subclasses must assign it before adding those interpreters.
     */
    protected Resource instanceRootType;

    public InstanceTransformer(RepoService repoService,
            Model mapModel,
            Resource instanceExpression,
            Map<String, PropertyValues> row,
            MapTracker tracker) {

        this.repoService = repoService;
        this.mapModel = mapModel;
        this.row = row;
        this.tracker = tracker;
        this.instanceExpression = instanceExpression;
        // This is called from the constructor, so an override would run before any subclass fields
        // are initialized.
        fillTermRootTypes();
    }

    /**
     * Creates a model that represent a resource
     */
    public abstract Model transform();

    /**
     * Given a resource get its root type by exploring the map
     *
     * @param subject
     */
    protected Resource getRootType(Resource subject) {

        // query model to get the one and only one direct type statement
        List<Statement> directTypeStatements = mapModel.listStatements(subject, RDF.type, (RDFNode) null).toList();
        // The map is followed at most two steps: subject to its direct type, then that type to its
        // own type. For example, s→T and T→R gives R.
        if (directTypeStatements.size() != 1) {
            throw new ETLException("Misconfigured map - there should be one and only one type statement,"
                    + " subject: " + subject.getURI());
        }

        // get type expression object
        RDFNode directTypeExpressionObject = directTypeStatements.get(0).getObject();
        if (!directTypeExpressionObject.isResource()) {
            throw new ETLException("Misconfigured map - type object cannot be a literal,"
                    + " subject: " + subject.getURI());
        }

        // if type is 'none', then we have arrived to the root
        if (ExpressionToken.getToken(directTypeExpressionObject.toString()).equals(ExpressionToken.NONE)) {
            // A NONE type is its own root, so the type resource itself is returned.
            return (Resource) directTypeExpressionObject;
        }

        // query model to get the one and only one root statement
        List<Statement> rootTypeStatements = mapModel.listStatements((Resource) directTypeExpressionObject, RDF.type, (RDFNode) null).toList();
        if (rootTypeStatements.size() != 1) {
            throw new ETLException("Misconfigured map - there should be one and only one root type,"
                    + " subject: " + subject.getURI());
        }

        // get the root type
        RDFNode rootType = rootTypeStatements.get(0).getObject();
        if (!rootType.isResource()) {
            throw new ETLException("Misconfigured map - root type object cannot be a literal,"
                    + " subject: " + subject.getURI());
        }

        return (Resource) rootType;
    }

    /**
     * Given a map's object expression, retrieve the expected property name
     *
     * @param expression
     */
    protected String getPropertyName(String expression) {

        // The second '$'-separated segment is returned, so "a$name$b" gives "name". Something like
        // "x$" has no second segment and throws ArrayIndexOutOfBoundsException.
        if (expression.contains("$")) { // if we deal with a complex expression
            return expression.split("\\$")[1];
        } else {
            // NOTE: it could be an embedded expression
            // in which case, the expression itself is used for lookup in the row
            return expression;
        }
    }

    /**
     * Create a cache for all terms and their root types
     */
    protected void fillTermRootTypes() {
        // get type statements
        List<Statement> typeStatements = mapModel.listStatements(null, RDF.type, (RDFNode) null).toList();
        // Only TERM subjects are cached, and a term with two type statements is rejected. A
        // literal type object fails the Resource cast.
        for (Statement statement : typeStatements) {
            String subjectURI = statement.getSubject().getURI();

            // keep term root type in the map
            if (ExpressionToken.getToken(subjectURI).equals(ExpressionToken.TERM)) {
                if (termRootTypes.containsKey(subjectURI)) {
                    throw new ETLException("Misconfigured map");
                }

                // keep term type
                termRootTypes.put(statement.getSubject().getURI(), (Resource) statement.getObject());
            }
        }
    }

    /**
     * Add an interpreter based on a statement
     *
     * @param mapStatement
     */
    protected void addInterpreter(Statement mapStatement) {
        addInterpreterInternal(mapStatement, null);
    }

    protected void addInterpreter(Statement mapStatement, String value) {
        addInterpreterInternal(mapStatement, value);
    }

    private void addInterpreterInternal(Statement mapStatement, String value) {

        String mapObjectExpression = mapStatement.getObject().toString();
        String propertyKey = getPropertyName(mapObjectExpression);
        ExpressionToken expression = ExpressionToken.getToken(mapObjectExpression);

        // LITERAL, RESOURCE, EMBEDDED and TERM statements produce no interpreter when the row
        // lacks their column. Every other token always gets a PlainInterpreter.
        switch (expression) {

            case LITERAL:

                if (row.containsKey(propertyKey)) { // is part of the row?                	
                    // The supplied value replaces the row values only for rdfs:label and only when
                    // it is non-null.
                    if (mapStatement.getPredicate().equals(RDFS.label)
                            && value != null) { //if a label value is given, use it
                        interpreters.add(new LabelInterpreter(mapModel, mapStatement, value));
                    } else { // otherwise just keep the value
                        interpreters.add(new LiteralInterpreter(mapModel, mapStatement, row.get(propertyKey)));
                    }
                }
                break;
            case RESOURCE:

                if (row.containsKey(propertyKey)) {
                    interpreters.add(new ResourceInterpreter(mapModel, mapStatement, tracker));
                }
                break;

            // Embedded expressions use the same interpreter as resources.
            case EMBEDDED:

                if (row.containsKey(propertyKey)) {
                    interpreters.add(new ResourceInterpreter(mapModel, mapStatement, tracker));
                }
                break;

            case TERM:

                if (row.containsKey(propertyKey)) {
                    // Type statements resolve against the instance's root type. Other predicates
                    // resolve against the cached root type of the object term, which must be
                    // present.
                    if (mapStatement.getPredicate().equals(RDF.type)) { // if it is a type statement
                        interpreters.add(new TermInterpreter(mapModel, mapStatement, instanceRootType, row.get(propertyKey), repoService, tracker));
                    } else { // a simple statement
                        Resource termRootType = termRootTypes.get(mapStatement.getObject().toString());
                        if (termRootType == null) {
                            throw new ETLException("misconfigured map");
                        }
                        interpreters.add(new TermInterpreter(mapModel, mapStatement, termRootType, row.get(propertyKey), repoService, tracker));
                    }
                }
                break;
            default:
                interpreters.add(new PlainInterpreter(mapModel, mapStatement)); // just add whatever is there
        }
    }

    /**
     * Extract resource uris from a given result set
     *
     * @param results
     */
    protected Set<String> getResourceUriFromResultSet(ResultSet results) {

        Set<String> resourceUris = new HashSet<String>();

        while (results.hasNext()) {

            QuerySolution solution = results.nextSolution();
            // Solutions without a "resource" binding are skipped, and repeated URIs collapse in
            // the set.
            if (solution.contains("resource")) {
                resourceUris.add(solution.getResource("resource").getURI());
            }
        }
        return resourceUris;
    }
}
