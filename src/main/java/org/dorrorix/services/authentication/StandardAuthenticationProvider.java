/*
 * Logs a user in against a remote service. The session's connection provider is built from the
 * given credentials, an HTTP GET to the url is sent through that session, and the reply body is
 * parsed as a SPARQL XML result set. Its first solution must bind both username and uri, and the
 * uri string is the result; anything less raises an UNAUTHORIZED RepositoryProviderException.
 * Logging out posts to a url under the same session id.
 */
package org.dorrorix.services.authentication;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Implementation of an {@link org.dorrorix.services.authentication.AuthenticationProvider} that authenticates against a remote service
 */
public class StandardAuthenticationProvider implements AuthenticationProvider {

    private static final Log log = LogFactory
            .getLog(StandardAuthenticationProvider.class);
    /**
     * Cached at class load, so trace output follows the log level in force at that time.
     */
    private static final boolean TRACE = log.isTraceEnabled();

    /**
     * One ConnectionManager is shared by every instance, and calls to it are keyed by session id.
     */
    private static final ConnectionManager connMgr = ConnectionManager.getInstance();

    private final long timeout;

    public StandardAuthenticationProvider(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Log in and open a connection to the given url
     *
     * @return userURI; throws a RepositoryProviderException if credentials are invalid
     */
    @Override
    public String logIn(String url, String connectionId, String sessionId, final String username, final String password, boolean preemptive){

        // Must precede the GET, which is opened by session id.
        connMgr.createConnectionProvider(connectionId, sessionId, username, password, preemptive);

        if (TRACE) log.trace("Logging in user: '" + username + "' with url of '" + url + "'");

        ConnectionManager.BasicHttpResponse response = connMgr.openHttpGetConnection(url, sessionId, null, null); // No headers

        final ResultSet results = ResultSetFactory.fromXML(response.getResponseBody());
        // A result set that failed to parse or holds no solution is treated as rejected credentials.
        if (results == null || !results.hasNext())
            throw new RepositoryProviderException(ExternalServiceExceptionType.UNAUTHORIZED);

        // Only the first row counts; extra rows are ignored.
        final QuerySolution soln = results.nextSolution();
        Literal retUsername = soln.getLiteral("username");
        Resource userURI = soln.getResource("uri");
        if (retUsername == null || userURI == null)
            throw new RepositoryProviderException(ExternalServiceExceptionType.UNAUTHORIZED);

        // retUsername is used only for this trace message.
        if (TRACE) log.trace("Authenticated user: " + retUsername.toString() + " session id: " + sessionId);

        return userURI.toString();
    }

    @Override
    public String logIn(String serviceURL, String sessionId, String username, String password, boolean preemptive) {
        return logIn(serviceURL, null, sessionId, username, password, preemptive);
    }

    @Override
    public void logOut(String url, String sessionId) {

        // The reply to the POST is discarded.
        connMgr.openHttpPostConnection(url, sessionId, null, null); // No headers
    }

    @Override
    public long getTimeOutInterval() {
        return timeout;
    }
}
