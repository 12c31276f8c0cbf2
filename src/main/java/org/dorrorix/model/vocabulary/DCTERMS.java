/*
 * Lists metadata terms as OntEntity constants, each with a display label, and builds each
 * constant's EIEntity once from namespace plus identifier. getEntityFromUri maps a URI string back
 * to an entity, and falls back to a generated entity for unlisted terms in the same namespace.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * DCTERMS
 * http://purl.org/dc/terms/
 */
public enum DCTERMS implements OntEntity {
    
    // Modified Date
    modified("modified", "Last Modification Date"),

    creator("creator", "Creator"),
    
    // Created Date
    created("created", "Creation Date"),
    
    mediator("mediator", "Mediator"),
    
    contributor("contributor", "Contributor");
    
    private final static String namespace = "http://purl.org/dc/terms/";
    private final String identifier;
    private final EIEntity entity;

    DCTERMS(String identifier) {
        this(identifier, "");
    }

    DCTERMS(String identifier, String label) {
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
    
    /**
     * An exact match on a constant wins and returns its labelled entity. Otherwise a URI under the
     * namespace, e.g. namespace + "abstract", gets a new entity labelled "abstract", the text
     * after the last slash, and the bare namespace gets an empty label. Null or any other URI
     * gives NULL_ENTITY.
     */
    public static EIEntity getEntityFromUri(String uri) {
        for (DCTERMS value : values())
            if (value.getURI().equals(uri))
                return value.getEntity();
        if (uri != null && uri.startsWith(namespace))
            return EIEntity.create(uri, uri.substring(uri.lastIndexOf("/")+1));
        return EIEntity.NULL_ENTITY;
    }

}
