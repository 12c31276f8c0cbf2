package org.dorrorix.model.gwt.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.dorrorix.model.EIURI;

/**
 * Questions about the ontology model, answered by the web application's EIOntModel. Client
 * proxies post to the servlet mapped at "model" under the module's base URL.
 */
@RemoteServiceRelativePath("model")
public interface ModelServiceRemote extends RemoteService {

	/**
	 * @return true if the URI is a class of the ontology model
	 */
	boolean isModelClassURI(EIURI uri);
}
