package org.dorrorix.model;

import java.util.List;

/**
 * A property whose values are resources; its range is a list of classes.
 */
public class EIObjectProperty extends EIProperty {

    private static final long serialVersionUID = 1L;

    private List<EIClass> rangeList;

    /**
     * Leaves the entity as EIEntity.NULL_ENTITY and the range list null.
     */
    public EIObjectProperty() {
    }

    public EIObjectProperty(EIEntity entity, List<EIClass> rangeList) {
        super(entity);
        // The given list itself is stored, not a copy.
        this.rangeList = rangeList;
    }

    public List<EIClass> getRangeList() {
        return rangeList;
    }

    public void setRangeList(List<EIClass> rangeList) {
        this.rangeList = rangeList;
    }
}
