package org.dorrorix.model;

/**
 * A property whose values are literals.
 */
public class EIDatatypeProperty extends EIProperty {

    private static final long serialVersionUID = 1L;

    /**
     * The entity is left as EIEntity.NULL_ENTITY.
     */
    public EIDatatypeProperty() {
    }

    public EIDatatypeProperty(EIEntity entity) {
        super(entity);
    }
}
