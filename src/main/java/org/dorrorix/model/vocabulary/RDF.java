/*
 * Exposes the rdf:type term as an OntEntity constant labelled "Type". Unlike most vocabularies
 * here, it stores the label and builds the EIEntity in getEntity instead of in the constructor.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * RDF vocabulary
 * http://www.w3.org/1999/02/22-rdf-syntax-ns#
 */ 
public enum RDF implements OntEntity
{
    // RDF infra-structure
    type("type", "Type");

    private final static String namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private final String identifier;
    private final String label;

    RDF(String identifier) {
        this(identifier, "");
    }
    RDF(String identifier, String label) {
        this.identifier = identifier;
        this.label = label;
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
        // EIEntity.create runs on every call, so each call builds the entity from the stored label
        // instead of returning one held by the constant.
        return EIEntity.create(EIURI.create(namespace + identifier), label);
    }

    @Override
    public String toString() {
        return namespace + identifier;
    }
}
