/*
 * Exposes the rdfs:label term as an OntEntity constant whose display label is "Name". getEntity
 * creates its EIEntity from the stored label on each call.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * RDFS
 * http://www.w3.org/2000/01/rdf-schema#
 */ 
public enum RDFS implements OntEntity {
    
    // RDF Schema infra-structure
    label("label", "Name");

    private final static String namespace = "http://www.w3.org/2000/01/rdf-schema#";
    private final String identifier;
    /**
     * Named dlabel because the enum constant label is itself a field of this class, and an
     * instance field with the same name would not compile.
     */
    private final String dlabel;

    RDFS(String identifier) {
        this(identifier, "");
    }

    RDFS(String identifier, String label) {
        this.identifier = identifier;
        this.dlabel = label;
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
        return EIEntity.create(EIURI.create(namespace + identifier), dlabel);
    }

    @Override
    public String toString() {
        return namespace + identifier;
    }
}
