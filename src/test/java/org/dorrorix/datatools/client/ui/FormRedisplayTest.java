/*
 * Drives the edit form's redisplay after a save, and viewAfterUpdate, against the ApplicationState
 * singleton and records each QueryTokenObject its handlers receive. Before each test a handler is
 * added and the state is set to a view of an instrument type in a lab; after each, the handler is
 * removed and the state cleared. Each test checks what was published and which type and lab
 * entities the state then holds.
 */
package org.dorrorix.datatools.client.ui;

import static org.junit.Assert.assertEquals;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the forms' redisplay strategies put into the application state after a save or a cancel,
 * seen by a handler as Datatools sees it. Runs outside a browser: no widget is made.
 */
public class FormRedisplayTest {

	private static final EIEntity LAB_TYPE = EIEntity.create("http://vivoweb.org/ontology/core#Laboratory", "Laboratory");
	private static final EIEntity INSTRUMENT_TYPE = EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000004", "Instrument");
	private static final EIEntity LAB = EIEntity.create("http://127.0.0.1/i/lab-1", "Cell Biology Lab");

	/**
	 * Every token delivered to the handler, in order; cleared after setup so it holds only the
	 * test's own events.
	 */
	private final List<QueryTokenObject> shown = new ArrayList<QueryTokenObject>();
	private HandlerRegistration registration;

	@Before
	public void listen() {
		// The registration is kept so stop can remove the handler; the singleton outlives each
		// test, and a leftover handler would keep adding to a stale list.
		registration = ApplicationState.getInstance().addValueChangeHandler(new ValueChangeHandler<QueryTokenObject>() {
			public void onValueChange(ValueChangeEvent<QueryTokenObject> event) {
				shown.add(event.getValue());
			}
		});
		// a state with a lab and a type, as held before the form was opened
		ApplicationState.getInstance().updateApplicationState(QueryTokenObject.Mode.view, null, INSTRUMENT_TYPE, LAB);
		// Drops the event published by the setup update itself.
		shown.clear();
	}

	@After
	public void stop() {
		registration.removeHandler();
		// Resets the shared singleton so one test's lab, type and instance cannot leak into the
		// next.
		ApplicationState.getInstance().updateApplicationState(QueryTokenObject.Mode.view, null, null, null);
	}

	@Test
	public void saveShowsTheSavedInstanceWithItsOwnTypeInTheSameLab() {
		EIInstance saved = EIInstance.create(LAB_TYPE, EIEntity.create("http://127.0.0.1/i/lab-2", "Neuroimaging Lab"));

		// Exactly one token is expected, in view mode, for the saved instance.
		FormsPanelFactory.getEditFormRedisplay().drawAfterSave(saved);

		assertEquals(1, shown.size());
		QueryTokenObject token = shown.get(0);
		assertEquals(QueryTokenObject.Mode.view, token.getMode());
		assertEquals(saved.getEntity(), token.getInstanceEntity());
		// The state takes the saved instance's own type in place of the instrument type, while the
		// lab from setup stays, both as entity and as URI.
		assertEquals(LAB_TYPE, ApplicationState.getInstance().getTypeEntity());
		assertEquals(LAB, ApplicationState.getInstance().getLabEntity());
		assertEquals(LAB.getURI(), ApplicationState.getInstance().getLabUri());
	}

	@Test
	public void viewAfterUpdateKeepsTheTypeHeldInTheState() {
		EIInstance fetched = EIInstance.create(LAB_TYPE, EIEntity.create("http://127.0.0.1/i/lab-2", "Neuroimaging Lab"));

		FormsPanelFactory.viewAfterUpdate(fetched);

		assertEquals(fetched.getEntity(), shown.get(0).getInstanceEntity());
		// Unlike a save, this keeps the instrument type from setup even though the fetched
		// instance is a lab.
		assertEquals(INSTRUMENT_TYPE, ApplicationState.getInstance().getTypeEntity());
	}

}
