package org.dorrorix.model;

import java.io.Serializable;
import java.util.List;

/**
 * An ontology class: its entity and what the model knows about it. Classes are equal when their
 * entities (URIs) are equal. The bean properties (entity, hasSubClass, hasProperty,
 * hasSuperClass, superClasses, synonyms, equivalentClasses) are also the JSON names the ontology
 * service client reads.
 */
public class EIClass implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance. It equals any EIClass whose entity equals EIEntity.NULL_ENTITY, including
     * one made by the no-argument constructor.
     */
    public static final EIClass NULL_CLASS = new EIClass(EIEntity.NULL_ENTITY);

    private EIEntity entity;
    /**
     * The has* flags are false until set. The list fields stay null until set, which is different
     * from empty.
     */
    private boolean hasSubClass;
    private boolean hasProperty;
    private boolean hasSuperClass;
    private List<EIClass> superClasses;
    private List<String> synonyms;
    private List<EIEquivalentClass> equivalentClasses;

    public EIClass() {
        this(EIEntity.NULL_ENTITY);
    }

    public EIClass(EIEntity entity) {
        this.entity = entity;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public void setEntity(EIEntity entity) {
        this.entity = entity;
    }

    public boolean hasSubClass() {
        return hasSubClass;
    }

    public void setHasSubClass(boolean hasSubClass) {
        this.hasSubClass = hasSubClass;
    }

    public boolean hasProperty() {
        return hasProperty;
    }

    public void setHasProperty(boolean hasProperty) {
        this.hasProperty = hasProperty;
    }

    public boolean hasSuperClass() {
        return hasSuperClass;
    }

    public void setHasSuperClass(boolean hasSuperClass) {
        this.hasSuperClass = hasSuperClass;
    }

    /**
     * @return the superclasses, or null when they were not filled in
     */
    public List<EIClass> getSuperClasses() {
        return superClasses;
    }

    public void setSuperClasses(List<EIClass> superClasses) {
        this.superClasses = superClasses;
    }

    public List<String> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<String> synonyms) {
        this.synonyms = synonyms;
    }

    public List<EIEquivalentClass> getEquivalentClasses() {
        return equivalentClasses;
    }

    public void setEquivalentClasses(List<EIEquivalentClass> equivalentClasses) {
        this.equivalentClasses = equivalentClasses;
    }

    @Override
    public String toString() {
        // The entity's URI string, or "null" when the entity is null.
        return String.valueOf(entity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EIClass)) {
            return false;
        }
        EIEntity other = ((EIClass) o).entity;
        // Only the entity counts, so two classes with the same URI are equal even when flags,
        // superclasses or synonyms differ. Through EIEntity that means only the URI counts, not
        // the label.
        return entity == null ? other == null : entity.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes the entity alone, matching equals, so classes can serve as set members and map
        // keys.
        return entity == null ? 0 : entity.hashCode();
    }
}
