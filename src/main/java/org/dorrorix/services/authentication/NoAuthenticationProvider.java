package org.dorrorix.services.authentication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.services.connection.ConnectionManager;

/**
 * Authentication provider that performs no authentication and makes no remote connection.
 * 
 */
public class NoAuthenticationProvider implements AuthenticationProvider {

    private static final Log log = LogFactory.getLog(NoAuthenticationProvider.class);
    /**
     * Read once at class load, so later log level changes do not affect the check below.
     */
    private static final boolean isDebugEnabled = log.isDebugEnabled();
    
    private final long timeOutInterval;

    private static final ConnectionManager connMgr = ConnectionManager.getInstance();

    public NoAuthenticationProvider(long timeOutInterval) {
        this.timeOutInterval = timeOutInterval;
    }

    @Override
    public String logIn(String url, String sessionId, String username, String password, boolean preemptive) {
        return logIn(url, null, sessionId, username, password, preemptive);
    }

    /**
     * This instantiates a connection provider without authentication for the session. It does not make a
     * connection to any remote service.
     */
    @Override
    public String logIn(String url, String connectionId, String sessionId, String username, String password,
            boolean preemptive) {
        if (isDebugEnabled) log.warn("Creating connection provider without authentication for session id: " + sessionId);

        // Registers a provider for the session with no credentials; url, username, password and
        // preemptive are all ignored.
        connMgr.createConnectionProviderWithoutAuthentication(connectionId, sessionId);

        // Every call returns this same fixed value in place of a user URI.
        return "noLoginUser";
    }

    /**
     * This removes the connection provider since no connection has been made to log out of.
     */
    @Override
    public void logOut(String url, String sessionId) {
        // Only the local provider for the session is dropped; url is ignored and nothing is sent
        // to a remote service.
        connMgr.removeConnectionProvider(sessionId);
    }

    @Override
    public long getTimeOutInterval() {
        return timeOutInterval;
    }
}
