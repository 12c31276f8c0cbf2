/*
 * Value object for one search hit: the constructor fixes the resource, its type and relevancy,
 * while the provider and the three highlight strings are filled in afterwards through setters and
 * stay null until then. Equality and hashing look only at the resource entity, so hits that differ
 * in type, score or highlights still count as the same result.
 */
package org.dorrorix.search.provider;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;

/**
 * One resource found by a search: the resource, its type, its relevancy and provider, and the
 * highlighted text that matched.
 */
public class SearchResult implements Serializable {

    public static final long serialVersionUID = 1L;

    private EIEntity entity;
    private EIEntity type;
    private float relevancy;
    private EIEntity provider;
    private String highlight;
    private String entityLabelHighlight;
    private String entityTypeLabelHighlight;

    /**
     * Constructor for serialization
     */
    public SearchResult() {
    }

    public SearchResult(EIEntity entity, EIEntity type, float relevancy) {
        this.entity = entity;
        this.type = type;
        this.relevancy = relevancy;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIEntity getType() {
        return type;
    }

    public float getRelevancy() {
        return relevancy;
    }

    public EIEntity getProvider() {
        return provider;
    }

    public void setProvider(EIEntity provider) {
        this.provider = provider;
    }

    /**
     * @return the matching property values, e.g. "...Description: a <b>mouse</b> antibody...";
     *         possibly <code>null</code>
     */
    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getEntityLabelHighlight() {
        return entityLabelHighlight;
    }

    public void setEntityLabelHighlight(String entityLabelHighlight) {
        this.entityLabelHighlight = entityLabelHighlight;
    }

    public String getEntityTypeLabelHighlight() {
        return entityTypeLabelHighlight;
    }

    public void setEntityTypeLabelHighlight(String entityTypeLabelHighlight) {
        this.entityTypeLabelHighlight = entityTypeLabelHighlight;
    }

    @Override
    public String toString() {
        return entity + " (" + type + ")";
    }

    /**
     * Results are equal when they are about the same resource.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also admits subclasses and rejects null, so equals(null) returns false.
        if (!(obj instanceof SearchResult)) {
            return false;
        }
        EIEntity other = ((SearchResult) obj).entity;
        // Only entity is compared: two hits for the same resource with relevancy 0.9 and 0.4 are
        // equal, so a set keeps just the first one added.
        return entity == null ? other == null : entity.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null entity hashes to 0, and equal entities give equal hashes.
        return entity == null ? 0 : entity.hashCode();
    }
}
