/*
 * Serves the data-repair RPC calls by handing each one to a RepositoryProvider kept per client,
 * together with the repository session id that provider issued. switchServer must come first: it
 * builds a provider from a copy of the shared settings with the chosen URL, logs in, and stores
 * the provider and a Session in the HTTP session. Each repair call then looks up the provider,
 * then the session id, forwards its arguments unchanged, and turns any RuntimeException into a
 * logged ClientSideRepositoryException that carries only the message. The settings and instance
 * factory are loaded once in init and shared by all clients.
 */
package org.dorrorix.datatools.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.client.rpc.DataManagmentService;
import org.dorrorix.datatools.client.status.ClientSideRepositoryException;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.jena.RESTRepositoryProvider;
import org.dorrorix.datatools.provider.RepositoryProvider;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.security.Session;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Repository management / data fixing ({@link DataManagmentService}, mapped at /datatools/managment).
 * The calls take no session: {@link #switchServer} logs in to a repository and keeps that
 * repository and its session in the client's HTTP session; every other call works on them.
 * Settings (namespace …) are those of the classpath resource RepositoryToolsModelServlet reads
 * (system property datatools.config.file, default datatools.prop); the instance factory is the web
 * application's JenaEIInstanceFactory bean.
 */
public class DataManagmentServlet extends RemoteServiceServlet implements DataManagmentService {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(DataManagmentServlet.class);
	/**
	 * Keys are prefixed with the class name so they cannot clash with attributes that other
	 * servlets put in the same HTTP session.
	 */
	private static final String PROVIDER_ATTRIBUTE = DataManagmentServlet.class.getName() + ".provider";
	private static final String SESSION_ATTRIBUTE = DataManagmentServlet.class.getName() + ".session";

	/**
	 * Shared by all requests; switchServer copies its properties rather than changing them.
	 */
	private DatatoolsConfiguration config;
	private JenaEIInstanceFactory instanceFactory;

	public void init() throws ServletException {
		String propFile = System.getProperty("datatools.config.file", "datatools.prop");
		// A missing resource makes getResourceAsStream return null, which the InputStreamReader
		// constructor rejects, so that case also ends in the catch below and fails init.
		try (Reader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(propFile), "UTF-8")) {
			config = new DatatoolsConfiguration(in);
			instanceFactory = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
					.getBean(JenaEIInstanceFactory.class);
		} catch (Exception e) {
			// Only the exception's string form is logged here; the cause travels inside the
			// ServletException.
			log.error("Error initializing DataManagmentServlet: " + e);
			throw new ServletException(e);
		}
	}

	public List<EIInstanceMinimal> getResourcesToRepair(EIURI subject, EIURI predicate, String object,
			Boolean exactMatch) throws ClientSideRepositoryException {
		try {
			// provider() is evaluated before the arguments, so a client that has not called
			// switchServer gets the ClientSideRepositoryException before sessionId() would be
			// reached.
			return provider().getResourcesToRepair(sessionId(), subject, predicate, object, exactMatch);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	public List<EIInstanceMinimal> getResourcesToRepairByRegex(EIURI subject, EIURI predicate, String regex)
			throws ClientSideRepositoryException {
		try {
			return provider().getResourcesToRepairByRegex(sessionId(), subject, predicate, regex);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	public Integer replaceObject(EIURI subject, EIURI predicate, String oldObject, String newObject,
			Boolean caseSensitive) throws ClientSideRepositoryException {
		try {
			return provider().replaceObject(sessionId(), subject, predicate, oldObject, newObject, caseSensitive);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	public Integer replaceObjectByRegex(EIURI subject, EIURI predicate, String regex, String newObject)
			throws ClientSideRepositoryException {
		try {
			return provider().replaceObjectByRegex(sessionId(), subject, predicate, regex, newObject);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	public Integer replacePredicate(EIURI subject, EIURI oldPredicate, EIURI newPredicate, String object,
			Boolean caseSensitive) throws ClientSideRepositoryException {
		try {
			return provider().replacePredicate(sessionId(), subject, oldPredicate, newPredicate, object, caseSensitive);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	public Integer replaceObjectAndPredicate(EIURI subject, EIURI oldPredicate, EIURI newPredicate, String oldObject,
			String newObject, Boolean caseSensitive) throws ClientSideRepositoryException {
		try {
			return provider().replaceObjectAndPredicate(sessionId(), subject, oldPredicate, newPredicate, oldObject,
					newObject, caseSensitive);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	public Integer deleteTriple(EIURI subject, EIURI predicate, String object, Boolean caseSensitive)
			throws ClientSideRepositoryException {
		try {
			return provider().deleteTriples(sessionId(), subject, predicate, object, caseSensitive);
		} catch (RuntimeException e) {
			throw failure(e);
		}
	}

	/**
	 * Logs in to the repository at serverStr (its URL, as datatools.network.url) and makes it the
	 * target of this client's calls. A refused login leaves the previous target in place.
	 */
	public Session switchServer(String serverStr, String username, String password) {
		try {
			// Starts from an empty configuration and copies every shared property in, so
			// overriding the URL below affects only this provider and leaves config unchanged for
			// other clients.
			DatatoolsConfiguration serverConfig = new DatatoolsConfiguration(new StringReader(""));
			serverConfig.getProperties().putAll(config.getProperties());
			serverConfig.getProperties().setProperty("datatools.network.url", serverStr);
			RepositoryProvider provider = new RESTRepositoryProvider(serverConfig, instanceFactory);
			User user = provider.login(username, password);
			// The Session built here carries the session id the repository issued at login;
			// sessionId() later hands it back on every repair call.
			Session session = new Session(user.getSessionId(), null, user.getUserName(), user.getUserURI().toString());
			// getSession() creates the HTTP session if the client has none yet, so a first call
			// can store its target.
			HttpSession httpSession = getThreadLocalRequest().getSession();
			httpSession.setAttribute(PROVIDER_ATTRIBUTE, provider);
			httpSession.setAttribute(SESSION_ATTRIBUTE, session);
			log.info("switched to " + serverStr + " as " + user);
			return session;
		} catch (java.io.IOException e) {
			// An IOException from these steps reaches the client as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	// private helper methods.

	private RepositoryProvider provider() throws ClientSideRepositoryException {
		// getSession(false) does not create a session; no session and a session without the
		// provider both end in the same exception.
		HttpSession httpSession = getThreadLocalRequest().getSession(false);
		RepositoryProvider provider = httpSession == null ? null
				: (RepositoryProvider) httpSession.getAttribute(PROVIDER_ATTRIBUTE);
		if (provider == null) {
			throw new ClientSideRepositoryException("No session information was found.");
		}
		return provider;
	}

	private String sessionId() {
		// getSession() here could create a session, but callers reach this only after provider()
		// found one holding the provider, and switchServer stores the Session alongside it.
		return ((Session) getThreadLocalRequest().getSession().getAttribute(SESSION_ATTRIBUTE)).getSessionId();
	}

	private ClientSideRepositoryException failure(RuntimeException e) {
		// The full stack trace stays in the server log while the client sees only the message; the
		// caller throws the returned exception.
		log.error(e.getMessage(), e);
		return new ClientSideRepositoryException(e.getMessage());
	}
}
