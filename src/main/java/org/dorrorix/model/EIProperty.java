/*
 * Names an ontology property by its entity and an optional definition text, with identity taken
 * from the entity alone.
 */
package org.dorrorix.model;

import java.io.Serializable;

/**
 * A property of an ontology class. Properties are equal when their entities (URIs) are equal.
 * The ontology models return EIDatatypeProperty or EIObjectProperty.
 */
public class EIProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private EIEntity entity;
    private String definition;

    public EIProperty() {
        this(EIEntity.NULL_ENTITY);
    }

    public EIProperty(EIEntity entity) {
        this.entity = entity;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public void setEntity(EIEntity entity) {
        this.entity = entity;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    @Override
    public String toString() {
        return String.valueOf(entity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check is against EIProperty, so an EIDatatypeProperty and an EIObjectProperty with
        // the same entity are equal, and definition and range are ignored.
        if (!(o instanceof EIProperty)) {
            return false;
        }
        EIEntity other = ((EIProperty) o).entity;
        // Since EIEntity compares URIs only, labels do not matter either; two null entities are
        // equal.
        return entity == null ? other == null : entity.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null entity hashes to 0, otherwise the entity's URI-based hash is
        // used.
        return entity == null ? 0 : entity.hashCode();
    }
}
