package org.dorrorix.model.gwt.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIURI;

/**
 * Client side access to the ontology model service. Questions are sent one at a time, so the
 * answers come back in the order asked (a list built from them keeps its order).
 */
public class ClientModelManager {

	public static final ClientModelManager INSTANCE = new ClientModelManager();

	private final ModelServiceRemoteAsync modelService = GWT.create(ModelServiceRemote.class);
	private final List<EIURI> uris = new ArrayList<EIURI>();
	private final List<AsyncCallback<Boolean>> callbacks = new ArrayList<AsyncCallback<Boolean>>();

	private ClientModelManager() {
	}

	/**
	 * Asks the server whether the URI is a class of the ontology model.
	 */
	public void isModelClassURI(EIURI uri, AsyncCallback<Boolean> callback) {
		uris.add(uri);
		callbacks.add(callback);
		// A size of one means no question is in flight, so this one is sent now. Later ones wait
		// for next(). GWT client code runs on one thread, so the lists need no locking.
		if (uris.size() == 1) {
			askFirst();
		}
	}

	private void askFirst() {
		final AsyncCallback<Boolean> callback = callbacks.get(0);
		modelService.isModelClassURI(uris.get(0), new AsyncCallback<Boolean>() {
			public void onFailure(Throwable caught) {
				// The finished question is removed before the caller's callback runs. A callback
				// that asks again is then queued behind the rest.
				next();
				callback.onFailure(caught);
			}

			public void onSuccess(Boolean result) {
				next();
				callback.onSuccess(result);
			}
		});
	}

	/**
	 * A failed question is dropped like an answered one, so the queue keeps moving.
	 */
	private void next() {
		uris.remove(0);
		callbacks.remove(0);
		if (!uris.isEmpty()) {
			askFirst();
		}
	}
}
