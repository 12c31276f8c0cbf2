/*
 * Defines person, organization, name and mailbox terms as OntEntity constants. Each has a display
 * label and an EIEntity created once from namespace plus identifier, and getURI and toString both
 * return that same URI string.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * FOAF
 * http://xmlns.com/foaf/0.1/
 */
public enum FOAF implements OntEntity {
    
    person("Person", "Person"),
    
    organization("Organization", "Organization"),

    name("name", "Name"),

    mbox("mbox", "Email address");
    
    /**
     * Read by the constructor, which Java allows for enum statics only when they are compile-time
     * constants like this literal.
     */
    private final static String namespace = "http://xmlns.com/foaf/0.1/";
    private final String identifier;
    private final EIEntity entity;

    FOAF(String identifier) {
        this(identifier, "");
    }

    FOAF(String identifier, String label) {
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
