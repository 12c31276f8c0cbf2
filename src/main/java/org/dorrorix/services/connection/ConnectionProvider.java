/*
 * Per-session HTTP client contract used by ConnectionManager, which creates one with or without
 * credentials per session id, forwards each session's GET and POST through it after stamping its
 * access time, and shuts it down when the session's entry is replaced or removed. The plain GET
 * variant returns a response whose body is already read; the AsStream variant leaves the body
 * stream open for the caller.
 */
package org.dorrorix.services.connection;

import java.util.Map;

/**
 * An HTTP client for one session: it carries the session's credentials (if any) on every request.
 * {@link ConnectionManager} keeps one per session id.
 */
public interface ConnectionProvider
{
    /**
     * ConnectionManager calls this after it has already removed or replaced the map entry, so the
     * provider is no longer reachable through the session id.
     */
    void shutdown();

    /**
     * ConnectionManager passes System.currentTimeMillis() before every forwarded request, so the
     * value is epoch milliseconds of the last use.
     */
    void updateLastAccessTime(long accessTime);

    long getLastAccessTime();

    /**
     * @return the response with its body already read
     */
    ConnectionManager.BasicHttpResponse openHttpGetConnection(String url,
                                                              Map<String, String> headers,
                                                              Map<String, String> queryParams);

    /**
     * @return the response with its body left as an open stream
     */
    ConnectionManager.BasicHttpResponse openHttpGetConnectionAsStream(String url,
                                                                      Map<String, String> headers,
                                                                      Map<String, String> queryParams);

    ConnectionManager.BasicHttpResponse openHttpPostConnection(String url,
                                                               Map<String, String> headers,
                                                               Map<String, String> bodyParams);

    ConnectionManager.BasicHttpResponse openHttpPostConnection(String url,
                                                               Map<String, String> headers,
                                                               Map<String, String> bodyParams,
                                                               boolean useStrictMultipart);

    ConnectionManager.BasicHttpResponse openHttpPostConnectionAsStream(String url,
                                                                       Map<String, String> headers,
                                                                       Map<String, String> bodyParams);

    ConnectionManager.BasicHttpResponse openHttpPostConnectionWithRawBody(String url,
                                                                          Map<String, String> headers,
                                                                          String body);

    boolean checkConnectionPost(String url);

    boolean checkConnectionGet(String url);

    boolean usesPreemptiveAuthentication();
}
