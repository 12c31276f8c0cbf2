package org.dorrorix.datatools.client.ui;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * The one application state: what is shown (a {@link QueryTokenObject}). Each update is passed to
 * the registered handlers, which draw it (Datatools draws the view form of the instance).
 */
public class ApplicationState implements HasValueChangeHandlers<QueryTokenObject> {

	/**
	 * Created eagerly, so every caller of getInstance shares one state and one set of handlers.
	 */
	private static final ApplicationState INSTANCE = new ApplicationState();

	private final HandlerManager handlers = new HandlerManager(this);
	/**
	 * Starts in view mode with no instance, type or lab, so the getters return null before the
	 * first update.
	 */
	private QueryTokenObject token = new QueryTokenObject(QueryTokenObject.Mode.view, null, null, null);

	private ApplicationState() {
	}

	public static ApplicationState getInstance() {
		return INSTANCE;
	}

	public void updateApplicationState(QueryTokenObject.Mode mode, EIEntity instanceEntity, EIEntity typeEntity,
			EIEntity labEntity) {
		// The token is replaced before the event fires, so a handler that reads the getters sees
		// the new values.
		token = new QueryTokenObject(mode, instanceEntity, typeEntity, labEntity);
		ValueChangeEvent.fire(this, token);
	}

	public EIEntity getTypeEntity() {
		return token.getTypeEntity();
	}

	public EIEntity getLabEntity() {
		return token.getLabEntity();
	}

	/** @return the lab's URI, null when no lab is chosen */
	public EIURI getLabUri() {
		return token.getLabEntity() == null ? null : token.getLabEntity().getURI();
	}

	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<QueryTokenObject> handler) {
		return handlers.addHandler(ValueChangeEvent.getType(), handler);
	}

	/**
	 * Events go to this object's own HandlerManager, so only handlers added through this class
	 * receive them.
	 */
	public void fireEvent(GwtEvent<?> event) {
		handlers.fireEvent(event);
	}
}
