package org.dorrorix.services.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorrorix.services.connection.ConnectionManager;

/**
 * Logs sessions in and out through an {@link AuthenticationProvider} and remembers each logged-in
 * session's user id (the user URI the provider returned).
 */
public class AuthenticationManager {

    private static final AuthenticationManager INSTANCE = new AuthenticationManager();

    private final Map<String, String> userIds = new ConcurrentHashMap<String, String>();

    private AuthenticationManager() {
    }

    public static AuthenticationManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the user URI; the provider's RepositoryProviderException when the login is refused
     */
    public String logIn(AuthenticationProvider provider, String url, String sessionId, String username,
            String password, boolean preemptive) {
        // A refused login throws here, before the put, so no user id is recorded for the session.
        String userId = provider.logIn(url, sessionId, username, password, preemptive);
        userIds.put(sessionId, userId);
        return userId;
    }

    /**
     * Logs the session out through the provider, then drops the session's connection provider.
     */
    public void logOut(AuthenticationProvider provider, String url, String sessionId) {
        // The user id is dropped first, so the session counts as logged out even if the provider
        // throws. The connection provider is removed in either case.
        userIds.remove(sessionId);
        try {
            provider.logOut(url, sessionId);
        } finally {
            ConnectionManager.getInstance().removeConnectionProvider(sessionId);
        }
    }

    /**
     * @return the user id of a logged-in session, else null
     */
    public String getUserId(String sessionId) {
        // ConcurrentHashMap rejects null keys, so a null session id is answered directly.
        return sessionId == null ? null : userIds.get(sessionId);
    }
}
