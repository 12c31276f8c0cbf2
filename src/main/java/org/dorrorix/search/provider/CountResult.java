package org.dorrorix.search.provider;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;

/**
 * The number of matching resources for one class (or provider type), and whether any of its
 * subclasses has matches. Counts sort from the largest down, then by label and URI.
 */
public class CountResult implements Comparable<CountResult>, Serializable {

    public static final long serialVersionUID = 1L;

    private EIEntity entity;
    private int count;
    private boolean hasSubEntity;

    /**
     * Constructor for serialization
     */
    public CountResult() {
    }

    /**
     * @param entity the class counted (null for all classes)
     */
    public CountResult(EIEntity entity) {
        this(entity, 0);
    }

    public CountResult(EIEntity entity, int count) {
        this.entity = entity;
        this.count = count;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public int getCount() {
        return count;
    }

    /**
     * Changing the count of an entry already in a SortedSet leaves the set out of order. Remove
     * the entry, increment it, then add it back.
     */
    public void increment(int amount) {
        count += amount;
    }

    public boolean hasSubEntity() {
        return hasSubEntity;
    }

    public void setHasSubEntity(boolean hasSubEntity) {
        this.hasSubEntity = hasSubEntity;
    }

    @Override
    public int compareTo(CountResult o) {
        if (count != o.count) {
            // The order is descending: for counts 5 and 3, the 5 sorts first.
            return count > o.count ? -1 : 1;
        }
        // A null entity or label sorts before any label.
        int c = compare(entity == null ? null : entity.getLabel(), o.entity == null ? null : o.entity.getLabel());
        if (c != 0) {
            return c;
        }
        // The URI breaks the remaining ties, so distinct classes with equal count and label stay
        // separate in a sorted set.
        return compare(entity == null || entity.getURI() == null ? null : entity.getURI().toString(),
                o.entity == null || o.entity.getURI() == null ? null : o.entity.getURI().toString());
    }

    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public String toString() {
        return entity + "=" + count + (hasSubEntity ? " (has sub-entities)" : "");
    }
}
