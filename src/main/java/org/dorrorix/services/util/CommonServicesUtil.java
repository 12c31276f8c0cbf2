package org.dorrorix.services.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.connection.ConnectionManager;

/**
 * Helpers shared by the services.
 */
public class CommonServicesUtil {

    private static final Log log = LogFactory.getLog(CommonServicesUtil.class);

    private CommonServicesUtil() {
    }

    /**
     * Fetches the content at an http(s) URL, without credentials.
     * 
     * @return the response body, or null when the location is not an http(s) URL or the request
     *         fails
     */
    public static String getExternalContentResponse(String url, Map<String, String> headers,
            Map<String, String> queryParams) {
        try {
            // The scheme is checked before any connection is opened. A URL with no scheme gives a
            // null scheme, fails both tests and returns null, as does one that cannot be parsed.
            String scheme = new URI(url).getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
        } catch (URISyntaxException e) {
            return null;
        }
        ConnectionManager connMgr = ConnectionManager.getInstance();
        // This session has no credentials and exists for this call only. The finally block removes
        // it even when the request throws.
        String sessionId = connMgr.createDefaultConnectionProviderWithoutAuthentication(null);
        try {
            return connMgr.openHttpGetConnection(url, sessionId, headers, queryParams).getResponseBody();
        } catch (RuntimeException e) {
            log.debug("No content from [" + url + "]: " + e);
            return null;
        } finally {
            connMgr.removeConnectionProvider(sessionId);
        }
    }

    /**
     * The node an instance lives on: its URI's scheme and authority, e.g.
     * http://node.example.org/i/123 gives http://node.example.org/ (the form of node URLs in the
     * node registry).
     * 
     * @return the node URL, or null when the URI has no scheme or host
     */
    public static String getHostUrlFromInstanceURI(EIURI instanceUri) {
        if (instanceUri == null) {
            return null;
        }
        try {
            URI uri = new URI(instanceUri.toString());
            if (uri.getScheme() == null || uri.getRawAuthority() == null) {
                return null;
            }
            return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
