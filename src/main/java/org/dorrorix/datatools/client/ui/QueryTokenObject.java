/*
 * Holds an immutable snapshot of what the client shows: a mode plus the instance, type and lab
 * entities. Any of the entities may be null, as ApplicationState's initial token passes nulls for
 * all three.
 */
package org.dorrorix.datatools.client.ui;

import org.dorrorix.model.EIEntity;

/**
 * What the application shows: the mode, the instance, its type and the lab.
 */
public class QueryTokenObject {

	/**
	 * Mode has a single constant, view.
	 */
	public enum Mode {
		view
	}

	/**
	 * All fields are final, so each change of state needs a new token.
	 */
	private final Mode mode;
	private final EIEntity instanceEntity;
	private final EIEntity typeEntity;
	private final EIEntity labEntity;

	public QueryTokenObject(Mode mode, EIEntity instanceEntity, EIEntity typeEntity, EIEntity labEntity) {
		this.mode = mode;
		this.instanceEntity = instanceEntity;
		this.typeEntity = typeEntity;
		this.labEntity = labEntity;
	}

	public Mode getMode() {
		return mode;
	}

	public EIEntity getInstanceEntity() {
		return instanceEntity;
	}

	public EIEntity getTypeEntity() {
		return typeEntity;
	}

	public EIEntity getLabEntity() {
		return labEntity;
	}
}
