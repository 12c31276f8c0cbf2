package org.dorrorix.model;

import java.io.Serializable;

/**
 * The few facts about an instance that lists show: its entity, its type and the root superclass
 * of that type in the data model.
 */
public class EIInstanceMinimal implements Serializable {

    private static final long serialVersionUID = 1L;

    private EIEntity instanceType;
    private EIEntity entity;
    /**
     * Not set by create. It stays null until setDataModelRootSuperClass is called.
     */
    private EIEntity dataModelRootSuperClass;

    /**
     * For GWT RPC only; use create.
     */
    public EIInstanceMinimal() {
    }

    private EIInstanceMinimal(EIEntity instanceType, EIEntity entity) {
        this.instanceType = instanceType;
        this.entity = entity;
    }

    public static EIInstanceMinimal create(EIEntity instanceType, EIEntity instanceEntity) {
        return new EIInstanceMinimal(instanceType, instanceEntity);
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIURI getInstanceURI() {
        return entity.getURI();
    }

    public String getInstanceLabel() {
        return entity.getLabel();
    }

    public EIEntity getInstanceType() {
        return instanceType;
    }

    public EIEntity getDataModelRootSuperClass() {
        return dataModelRootSuperClass;
    }

    public void setDataModelRootSuperClass(EIEntity dataModelRootSuperClass) {
        this.dataModelRootSuperClass = dataModelRootSuperClass;
    }

    @Override
    public String toString() {
        return entity + " (" + getInstanceLabel() + ")";
    }
}
