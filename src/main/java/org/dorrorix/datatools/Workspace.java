package org.dorrorix.datatools;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;

/**
 * A workspace of the repository (a named graph resources are created in).
 */
public class Workspace implements Serializable {

    private static final long serialVersionUID = 1L;

    private EIEntity entity;

    /** For GWT RPC only. */
    public Workspace() {
    }

    public Workspace(EIEntity entity) {
        this.entity = entity;
    }

    public EIEntity getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when entity was never set.
        return entity.toString();
    }
}
