package org.dorrorix.services.connection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Holds one {@link ConnectionProvider} per session id and sends a session's requests through it.
 * The connection id some callers pass only names the connection in log messages.
 */
public class ConnectionManager
{
    /**
     * Read once when the class loads, so changing the log level at run time does not switch the
     * debug message below on or off.
     */
    private static final Log log = LogFactory.getLog(ConnectionManager.class);
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Created eagerly during class initialisation; the private constructor leaves getInstance as
     * the only way to obtain the manager.
     */
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    /**
     * Keyed by session id. ConcurrentHashMap takes no null keys, so put, get and remove throw
     * NullPointerException for a null session id.
     */
    private final Map<String, ConnectionProvider> providers = new ConcurrentHashMap<String, ConnectionProvider>();

    private ConnectionManager()
    {
    }

    public static ConnectionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates a provider sending the given credentials for the session, replacing any it had.
     */
    public ConnectionProvider createConnectionProvider(String connectionId,
                                                       String sessionId,
                                                       String username,
                                                       String password,
                                                       boolean preemptive)
    {
        if (DEBUG)
        {
            log.debug("Creating connection provider [" + connectionId + "] for session id: " + sessionId);
        }
        ConnectionProvider provider = new Apache4xHttpConnectionProvider(username, password, preemptive);
        // put swaps in the new provider and returns the one it replaced in one step. If two calls
        // race for the same session, each old provider is shut down by exactly one caller.
        ConnectionProvider old = providers.put(sessionId, provider);
        if (old != null)
        {
            // Shut down only after the new provider is in the map, so a lookup for this session
            // never finds the map empty in between.
            old.shutdown();
        }
        return provider;
    }

    /**
     * Creates a provider without credentials for the session, replacing any it had.
     */
    public ConnectionProvider createConnectionProviderWithoutAuthentication(String connectionId, String sessionId)
    {
        return createConnectionProvider(connectionId, sessionId, null, null, false);
    }

    /**
     * Creates a provider without credentials under a new session id.
     * 
     * @return the new session id
     */
    public String createDefaultConnectionProviderWithoutAuthentication(String connectionId)
    {
        // A random UUID keeps the new session from colliding with an existing one, which
        // createConnectionProvider would otherwise replace and shut down.
        String sessionId = UUID.randomUUID().toString();
        createConnectionProviderWithoutAuthentication(connectionId, sessionId);
        return sessionId;
    }

    /**
     * Removes the session's provider and closes its connections.
     */
    public void removeConnectionProvider(String sessionId)
    {
        // Removing an unknown or already removed session returns null and does nothing. Removing
        // before shutdown stops getProvider handing out a provider that is closing.
        ConnectionProvider provider = providers.remove(sessionId);
        if (provider != null)
        {
            provider.shutdown();
        }
    }

    /**
     * Removes every session's provider and closes its connections.
     */
    public void shutDown()
    {
        // The key-set iterator of a ConcurrentHashMap is weakly consistent, so removing entries
        // inside the loop throws no ConcurrentModificationException. A session added while the
        // loop runs may be missed.
        for (String sessionId : providers.keySet())
        {
            removeConnectionProvider(sessionId);
        }
    }

    /**
     * @return the response with its body already read
     * @throws RepositoryProviderException UNAUTHORIZED when the session has no provider, or the
     *         provider's error for the request
     */
    public BasicHttpResponse openHttpGetConnection(String url,
                                                   String sessionId,
                                                   Map<String, String> headers,
                                                   Map<String, String> queryParams)
    {
        return getProvider(sessionId).openHttpGetConnection(url, headers, queryParams);
    }

    /**
     * @return the response with its body already read
     * @throws RepositoryProviderException UNAUTHORIZED when the session has no provider, or the
     *         provider's error for the request
     */
    public BasicHttpResponse openHttpPostConnection(String url,
                                                    String sessionId,
                                                    Map<String, String> headers,
                                                    Map<String, String> bodyParams)
    {
        return getProvider(sessionId).openHttpPostConnection(url, headers, bodyParams);
    }

    private ConnectionProvider getProvider(String sessionId)
    {
        // Checked before get because ConcurrentHashMap.get(null) throws NullPointerException. This
        // way a null session id gets the same UNAUTHORIZED error as an unknown one.
        ConnectionProvider provider = sessionId == null ? null : providers.get(sessionId);
        if (provider == null)
        {
            throw new RepositoryProviderException("No connection for session id: " + sessionId,
                                                  ExternalServiceExceptionType.UNAUTHORIZED);
        }
        // Stamped in milliseconds on every lookup, before the request is sent, so a request that
        // later fails still counts as access.
        provider.updateLastAccessTime(System.currentTimeMillis());
        return provider;
    }

    /**
     * Status, headers and body stream of an HTTP response; the body can be read once into a
     * string.
     */
    public static class BasicHttpResponse
    {
        private final int status;
        private final InputStream stream;
        private final Map<String, Set<String>> headers;
        private String responseBody;

        public BasicHttpResponse(int status, InputStream stream, Map<String, Set<String>> headers)
        {
            this.status = status;
            this.stream = stream;
            this.headers = headers;
        }

        /**
         * Reads the body stream (UTF-8) into the response body and closes the stream.
         */
        public void consumeStreamAndSetResponseBody()
        {
            if (stream == null)
            {
                // An absent stream yields an empty body rather than null. After this call
                // getResponseBody is non-null whenever no exception was thrown.
                responseBody = "";
                return;
            }
            // try-with-resources closes the stream whether or not reading succeeds. The field
            // still refers to the closed stream, so a second call reads from a closed stream.
            try (InputStream in = stream)
            {
                responseBody = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                // Wrapped unchecked so callers need no throws clause. On failure responseBody
                // keeps its previous value.
                throw new HttpConnectionException(e);
            }
        }

        /**
         * @return the body read by {@link #consumeStreamAndSetResponseBody()}, else null
         */
        public String getResponseBody()
        {
            return responseBody;
        }

        @Override
        public String toString()
        {
            // Leaves out the body and stream, so printing a response neither reads nor closes the
            // stream.
            return "status: " + status + " headers: " + headers;
        }
    }
}
