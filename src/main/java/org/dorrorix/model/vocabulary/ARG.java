/*
 * Exposes one ontology term as an OntEntity constant: its URI is namespace plus identifier, and
 * its EIEntity, with an empty label, is built once in the constructor; getURI and toString return
 * the same string.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://purl.obolibrary.org/obo/arg-app.owl
 */
public enum ARG implements OntEntity {

    iri("arg-app.owl")
    ;

    /**
     * Kept a literal constant so the enum constructor is allowed to read it.
     */
    private final static String namespace = "http://purl.obolibrary.org/obo/";
    private final String identifier;
    private final EIEntity entity;

    ARG(String identifier) {
        this(identifier, "");
    }

    ARG(String identifier, String label) {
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
