package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.List;
import java.util.SortedSet;

/**
 * Counts of the resources matching a request: for the request's class (or all classes), for the
 * primary resource types, for the superclasses of the bound type (from the type up) and for its
 * subclasses (or, for provider types, the counts per provider type).
 */
public class ClassCountResult implements Serializable {

    public static final long serialVersionUID = 1L;

    private SearchRequest request;
    private CountResult classCount;
    /**
     * Both sorted sets order by CountResult.compareTo, largest count first. Two entries with the
     * same count, label and URI count as one, and only the first one added is kept.
     */
    private SortedSet<CountResult> primaryTypeCounts;
    private SortedSet<CountResult> subClassCounts;
    /**
     * This is a list, so it keeps the order it was given in. Every count field stays null until
     * its setter is called.
     */
    private List<CountResult> superClassCounts;

    /**
     * Constructor for serialization
     */
    public ClassCountResult() {
    }

    public ClassCountResult(SearchRequest request) {
        this.request = request;
    }

    public SearchRequest getRequest() {
        return request;
    }

    public CountResult getClassCount() {
        return classCount;
    }

    public void setClassCount(CountResult classCount) {
        this.classCount = classCount;
    }

    public SortedSet<CountResult> getPrimaryTypeCounts() {
        return primaryTypeCounts;
    }

    public void setPrimaryTypeCounts(SortedSet<CountResult> primaryTypeCounts) {
        this.primaryTypeCounts = primaryTypeCounts;
    }

    public SortedSet<CountResult> getSubClassCounts() {
        return subClassCounts;
    }

    public void setSubClassCounts(SortedSet<CountResult> subClassCounts) {
        this.subClassCounts = subClassCounts;
    }

    public List<CountResult> getSuperClassCounts() {
        return superClassCounts;
    }

    public void setSuperClassCounts(List<CountResult> superClassCounts) {
        this.superClassCounts = superClassCounts;
    }
}
