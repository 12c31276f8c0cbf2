/*
 * Wraps a single OWL term, sameAs, as an OntEntity constant labelled "Same as". Its EIEntity is
 * built once in the constructor from namespace plus identifier, and the one-argument constructor
 * would give an empty label.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * Owl vocabulary
 * http://www.w3.org/2002/07/owl#
 */
public enum OWL implements OntEntity {
    // OWL infra-structure
    same_as("sameAs", "Same as");

    /**
     * The identifier is appended directly after the trailing hash, so same_as maps to namespace +
     * "sameAs".
     */
    private final static String namespace = "http://www.w3.org/2002/07/owl#";
    private final String identifier;
    private final EIEntity entity;

    OWL(String identifier) {
        this(identifier, "");
    }

    OWL(String identifier, String label) {
        this.identifier = identifier;
        this.entity = EIEntity.create(EIURI.create(namespace + identifier), label);
    }

    public static String getNamespace() {
        return namespace;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getURI() {
        return namespace + identifier;
    }

    @Override
    public EIEntity getEntity() {
        return entity; 
    }

    @Override
    public String toString() {
        return namespace + identifier;
    }

}
