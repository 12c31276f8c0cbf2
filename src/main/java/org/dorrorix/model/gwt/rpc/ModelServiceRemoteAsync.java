/*
 * Callback form of ModelServiceRemote's question, used by ClientModelManager to send its queued
 * requests.
 */
package org.dorrorix.model.gwt.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.dorrorix.model.EIURI;

/**
 * Asynchronous partner of ModelServiceRemote.
 */
public interface ModelServiceRemoteAsync {

	void isModelClassURI(EIURI uri, AsyncCallback<Boolean> callback);
}
