package org.dorrorix.datatools;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;

/**
 * A workflow transition of a workspace: it moves a resource from its initial state to its final state.
 */
public class WorkFlowTransition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * entity is the transition itself. fromState and toState are the states a resource moves
     * between.
     */
    private EIEntity entity;
    private EIEntity fromState;
    private EIEntity toState;
    private EIEntity workspace;

    /** For GWT RPC only. */
    public WorkFlowTransition() {
    }

    public WorkFlowTransition(EIEntity entity, EIEntity fromState, EIEntity toState, EIEntity workspace) {
        this.entity = entity;
        this.fromState = fromState;
        this.toState = toState;
        this.workspace = workspace;
    }

    public EIEntity getEntity() {
        return entity;
    }

    public EIEntity getFromState() {
        return fromState;
    }

    public EIEntity getToState() {
        return toState;
    }

    public EIEntity getWorkspace() {
        return workspace;
    }

    @Override
    public String toString() {
        // Needs entity, fromState and toState set. An object left empty by the no-argument
        // constructor throws NullPointerException here.
        return entity.getLabel() + ": " + fromState.getLabel() + " -> " + toState.getLabel();
    }
}
