package org.dorrorix.ui.gwt.instance.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.ui.gwt.rpc.InvalidSessionIdException;
import org.dorrorix.ui.gwt.rpc.LoggedException;

/**
 * Client proxies made with GWT.create post to the servlet mapped at "instance" under the module's
 * base URL. Every method here needs a partner in InstanceServiceRemoteAsync with the same name and
 * parameters plus a trailing AsyncCallback of the return type, with boolean becoming Boolean. A
 * mismatch fails when GWT generates the proxy. Exceptions declared here reach the client through
 * the callback's onFailure.
 */
@RemoteServiceRelativePath("instance")
public interface InstanceServiceRemote extends RemoteService {

	/**
	 * This method asks the service to get the tooltips for the given resource
	 * URI.
	 * 
	 * @param sessionId
	 *            this is the session ID.
	 * @param instanceURI
	 *            the URI of the instance.
	 * @return A Map of property URIs to string. These are the tooltips
	 *         for the given property of the resource.
	 * @throws InvalidSessionIdException
	 *             If the session id doesn't exist or has expired.
	 * @throws LoggedException
	 *             If there is some other server error.
	 */
	Map<EIURI, String> getToolTips(String sessionId, EIURI instanceURI)
			throws InvalidSessionIdException, LoggedException;

	/**
	 * This method sends a contact message through the service.
	 * 
	 * @param sessionId
	 *            this is the session ID.
	 * @param instanceURI
	 *            the URI of the instance.
	 * @return A boolean indicating the contact message was sent successfully.
	 * @throws InvalidSessionIdException
	 *             If the session id doesn't exist or has expired.
	 * @throws LoggedException
	 *             If there is some other server error.
	 */
	boolean contactMessage(String sessionId, EIURI instanceURI,
			String recipientAddress, boolean copy, String replyto,
			String subject, String body, String copyName)
			throws InvalidSessionIdException, LoggedException;

	/**
	 * This method asks the service to set the referencing resources for the given instance.
	 * 
	 * @param sessionId this is the session ID.
	 * @param instance the eiInstance whose referencing resources must be set.
	 * @return The EIInstance with its referencing resources set.
	 * @throws Exception
	 */
	EIInstance setReferencingResources (String sessionId, EIInstance instance) throws Exception;
	
	/**
	 * This method asks the service to get the EIInstance for the given
	 * resource URI.
	 * 
	 * @param sessionId
	 *            this is the session ID.
	 * @param instanceURI
	 *            the URI of the instance.
	 * @return An EIInstance for the given
	 *         resource
	 * @throws Exception
	 *             If there is a server error.
	 */
	EIInstance getEIInstance(String sessionId, EIURI instanceURI)
			throws Exception;
	
	/**
	 * This method asks the service for a list of minimal
	 * instances matching the search parameters specified.  
	 * 
	 * @param sessionId this is the session ID.
	 * @param s the search string
	 * @param value the instance whose referencing resources must be found
	 * @param request other search parameters.
	 * @param includeAll whether all of the matches should be returned
	 * @return a list of matching instances
	 * @throws Exception
	 */
	List<EIInstanceMinimal> listReferencingResources(String sessionId, String s,EIURI value, AuthSearchRequest request, boolean includeAll) throws Exception;

}
