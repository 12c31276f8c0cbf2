package org.dorrorix.datatools.etl.toolkit.transform;

import com.hp.hpl.jena.rdf.model.Statement;

import org.dorrorix.datatools.etl.toolkit.RepoService;

/**
 * 
 * An Expression is an object generated from an RDF statement of the map.
 * Interpreters operate over them to materialize data.
 *
 * @param <T> the type of expression this instance will handle
 */
abstract class Expression<T> {

    /**
     * The repository service is fixed at construction and shared with subclasses.
     */
    protected final RepoService repoService;

    public Expression(RepoService repoService) {
        this.repoService = repoService;
    }

    /**
     * Each subclass decides what T is and what evaluating its map statement yields.
     */
    public abstract T interpret();
    
    public abstract Statement getExpressionStatement();
    
    public abstract String getExpressionString();
}
