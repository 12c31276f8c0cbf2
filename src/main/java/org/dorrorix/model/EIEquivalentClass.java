package org.dorrorix.model;

import java.io.Serializable;
import java.util.List;

/**
 * One owl:equivalentClass statement of a class: the classes it is equivalent to (several when the
 * equivalence is an intersection).
 */
public class EIEquivalentClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<EIClass> equivalentTo;

    /**
     * Leaves equivalentTo null, and toString then prints "null".
     */
    public EIEquivalentClass() {
    }

    public EIEquivalentClass(List<EIClass> equivalentTo) {
        this.equivalentTo = equivalentTo;
    }

    public List<EIClass> getEquivalentTo() {
        return equivalentTo;
    }

    public void setEquivalentTo(List<EIClass> equivalentTo) {
        this.equivalentTo = equivalentTo;
    }

    @Override
    public String toString() {
        return String.valueOf(equivalentTo);
    }
}
