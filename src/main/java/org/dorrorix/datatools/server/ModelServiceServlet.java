/*
 * Forwards the client's class-URI check to the shared EIOntModel, passing the URI as a string.
 */
package org.dorrorix.datatools.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import javax.servlet.ServletException;

import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.ModelServiceRemote;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Answers ClientModelManager's questions from the web application's EIOntModel (the Spring bean
 * of that type).
 */
public class ModelServiceServlet extends RemoteServiceServlet implements ModelServiceRemote {

	private static final long serialVersionUID = 1L;
	private EIOntModel ontModel;

	/**
	 * Fails init with an exception if no web application context is set up or it holds no
	 * EIOntModel bean.
	 */
	public void init() throws ServletException {
		ontModel = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
				.getBean(EIOntModel.class);
	}

	/**
	 * uri must not be null, since toString is called on it.
	 */
	public boolean isModelClassURI(EIURI uri) {
		return ontModel.isModelClassURI(uri.toString());
	}
}
