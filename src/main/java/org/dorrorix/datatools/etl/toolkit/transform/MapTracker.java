package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A MapTracker object provides utilities that handle instance creation.
 * It keeps a multimap of the expressions used to create resources and the URIs
 * of those resources, along with the model created for each expression.
 * 
 * It also caches the instances known to exist in the repository and
 * the resolved terms.
 *
 */
public class MapTracker {

    // keeps track of all entities being interpreted
    private final Map<String, Set<String>> expressionToURIs;
    // keeps track of models generated for each expression
    private final Map<String, Model> expressionToModels;
    // keeps track of all instances existing in repository
    // its kind of a cache
    private final Set<String> existingInstances;
    //keeps track of cached terms
    private final Map<String, String> cacheOfTerms;

    public MapTracker() {
        expressionToURIs = new HashMap<String, Set<String>>();
        expressionToModels = new HashMap<String, Model>();
        existingInstances = new HashSet<String>();
        cacheOfTerms = new HashMap<String, String>();
    }

    /**
     * Adds a URI to the map, the set of URIs and their models are being transformed.
     * If the URI already exist in the map, it is added to the original set
     *
     * @param expression
     * @param uri
     * @param model
     */
    public void addMappings(String expression, String uri, Model model) {

        // add mappings
        if (!expressionToURIs.containsKey(expression)) {
            Set<String> uris = new HashSet<String>();
            expressionToURIs.put(expression, uris);
        }
        // URIs accumulate per expression, and repeating a URI has no effect.
        expressionToURIs.get(expression).add(uri);

        // save model to aggregate after that
        expressionToModels.put(expression, model);
    }

    /**
     * Check if an expression is being tracked
     *
     * @param expression
     */
    public boolean containsExpression(String expression) {
        return expressionToURIs.containsKey(expression);
    }

    /**
     * Retrieve all potential uris for a given expression
     *
     * @param expression
     */
    public Set<String> getURIs(String expression) {
        if (!expressionToURIs.containsKey(expression)) {
            // The empty set is immutable. Otherwise the live internal set is returned, so any
            // change a caller makes alters the tracker.
            return Collections.emptySet();
        } else {
            return expressionToURIs.get(expression);
        }
    }

    /**
     * Retrieve model for a given expression
     *
     * @param expression
     */
    public Model getModels(String expression) {
        // Returns null for an expression that was never tracked.
        return expressionToModels.get(expression);
    }

    /**
     * Aggregate models for all resources being transformed
     */
    public Model aggregateModel() {

        Model aggregateModel = ModelFactory.createDefaultModel();

        // append all models in the tracker
        for (Model model : expressionToModels.values()) {
            // Only the last model of each expression contributes, and statements shared between
            // models appear once.
            aggregateModel.add(model);
        }

        return aggregateModel;
    }

    /**
     * Add uri of existing instance to its cache
     *
     * @param URI
     */
    public void addExisting(String URI) {
        // This set is only added to and never cleared. A false UriInRepo means the URI was not
        // recorded, not that it is absent from the repository.
        existingInstances.add(URI);
    }

    /**
     * Check cache for presence of instance in repository
     *
     * @param URI
     */
    public boolean UriInRepo(String URI) {
        return existingInstances.contains(URI);
    }

    /**
     * Add to cache of terms, the label and resolved term uri respectively
     * @param label
     * @param uri
     */
    public void cacheTerm(String label, String uri){
        // A later call for the same label replaces the earlier URI. Labels must match exactly.
        cacheOfTerms.put(label, uri);
    }
    
    /**
     * Given a label gets the resolved term uri from cache
     * @param label
     */
    public String getCachedTerm(String label){
        // Returns null both for an uncached label and for a cached null, so isTermCached tells the
        // two apart.
        return this.cacheOfTerms.get(label);
    }
    
    /**
     * Determines if a term has been cached
     * @param label
     */
    public boolean isTermCached(String label){
        return this.cacheOfTerms.containsKey(label);
    }
}
