/*
 * Defines two lab classes as OntEntity constants and builds each EIEntity once from namespace plus
 * identifier. The URIs end in a local name after the namespace's trailing hash.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://vivoweb.org/ontology/core#
 */
public enum VIVO implements OntEntity {

    // Classes
    coreLab("CoreLaboratory", "Core Laboratory"),
    /**
     * Declared with one argument, so its entity's label is empty, while coreLab's is "Core
     * Laboratory".
     */
    lab("Laboratory")
    ;

    /**
     * A literal constant, so the enum constructor is allowed to read it.
     */
    private final static String namespace = "http://vivoweb.org/ontology/core#";
    private final String identifier;
    private final EIEntity entity;

    VIVO(String identifier) {
        this(identifier, "");
    }

    VIVO(String identifier, String label) {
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
