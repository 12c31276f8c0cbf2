package org.dorrorix.ui.gwt.instance.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;

/**
 * Asynchronous partner of InstanceServiceRemote, obtained through GWT.create on that interface.
 * Each method returns void and hands its result to the trailing AsyncCallback. Parameter order
 * must match the synchronous method exactly, and the callback type is the boxed synchronous return
 * type. Errors thrown remotely, including session and server exceptions, arrive in onFailure
 * rather than being thrown from the call.
 */
public interface InstanceServiceRemoteAsync {

	/**
	 * This is the asynchronous version of
	 * org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote#getToolTips(String, EIURI)
	 * 
	 * @param sessionId
	 *            this is the session ID.
	 * @param instanceURI
	 *            the URI of the instance.
	 * @param callback
	 *            An implementation of AsyncCallback
	 */
	void getToolTips(String sessionId, EIURI instanceURI,
			AsyncCallback<Map<EIURI, String>> callback);

	/**
	 * This is the asynchronous version of
	 * org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote
	 * #contactMessage(String, EIURI, String, boolean, String, String,
	 * String, String)
	 * 
	 * @param sessionId
	 *            this is the session ID.
	 * @param instanceURI
	 *            the URI of the instance.
	 * @param callback
	 *            An implementation of AsyncCallback, receiving a boolean
	 *            indicating the contact message was sent successfully.
	 */
	void contactMessage(String sessionId, EIURI instanceURI,
			String recipientAddress, boolean copy, String replyto,
			String subject, String body, String copyName,
			AsyncCallback<Boolean> callback);

	/**
	 * This is the asynchronous version of
	 * org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote#setReferencingResources
	 * (String,EIInstance)
	 * 
	 * @param sessionId this is the session ID.
	 * @param instance the instance to find referencing resources for
	 * @param callback An implementation of AsyncCallback, receiving the
	 *            instance with referencing resources set
	 */
	void setReferencingResources (String sessionId, EIInstance instance,
			AsyncCallback<EIInstance> callback);
	
	/**
	 * This is the asynchronous version of
	 * org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote#getEIInstance(String,
	 * EIURI)
	 * 
	 * @param sessionId
	 *            this is the session ID.
	 * @param instanceURI
	 *            the URI of the instance.
	 * @param callback
	 *            An implementation of AsyncCallback
	 */
	void getEIInstance(String sessionId, EIURI instanceURI,
			AsyncCallback<EIInstance> callback);
	
	/**
	 * This is the asynchronous version of
	 * org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote#listReferencingResources(String, String,
	 * EIURI, AuthSearchRequest, boolean)
	 */
	void listReferencingResources(String sessionId, String s,
			EIURI value, AuthSearchRequest request,
			boolean includeAll,
			AsyncCallback<List<EIInstanceMinimal>> callback);
}
