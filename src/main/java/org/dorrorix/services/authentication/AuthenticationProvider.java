package org.dorrorix.services.authentication;

/**
 * Logs a session in to a remote service and out again. The session's connection provider (see
 * {@link org.dorrorix.services.connection.ConnectionManager}) carries the credentials afterwards.
 */
public interface AuthenticationProvider {

    /**
     * @return the user's URI
     */
    String logIn(String url, String sessionId, String username, String password, boolean preemptive);

    /**
     * @return the user's URI
     */
    String logIn(String url, String connectionId, String sessionId, String username, String password,
            boolean preemptive);

    /**
     * Implementations need not drop the session's connection provider.
     * AuthenticationManager.logOut does that afterwards.
     */
    void logOut(String url, String sessionId);

    /**
     * @return the idle time-out this provider was made with
     */
    long getTimeOutInterval();
}
