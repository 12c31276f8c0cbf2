/*
 * Wraps one pooled Apache HttpClient 4.x client, set up in the constructor from application
 * configuration (socket and connect timeouts, whether self-signed certificates are accepted) and
 * from optional credentials, and offers GET and POST helpers that return a
 * ConnectionManager.BasicHttpResponse. Every helper except the two checkConnection probes builds a
 * request and funnels it through openConnection. openConnection adds caller headers, seeds the
 * shared auth cache when preemptive auth is on, and executes with a fresh per-request context. It
 * turns any status other than 200, 201, 301 or 302 into a RepositoryProviderException and gathers
 * response headers into a name-to-value-set map. The buffered helpers have the response read its
 * body before returning, while the AsStream and raw-body helpers hand back the open entity stream.
 */
package org.dorrorix.services.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

// ---------------------------------------------------------------------------
/**
 * Connection provider backed by Apache HttpClient 4.x.
 */
public class Apache4xHttpConnectionProvider implements ConnectionProvider
{
    /**
     * Built once in the constructor and shared by every request made through this provider,
     * including the checkConnection probes; shutdown closes it together with its connection pool.
     */
    private CloseableHttpClient client;
    /**
     * 30 * 1000 = 30000 milliseconds, the keep-alive used when a response has no Keep-Alive header
     * or no parsable timeout element.
     */
    public static final long DEFAULT_SOCKET_KEEPALIVE = 30 * 1000; // 30 seconds
    /**
     * Milliseconds since the epoch, set at construction and afterwards only through
     * updateLastAccessTime; no request method in this class updates it.
     */
    private long lastAccess;

    /**
     * Used to give every multipart text part built in commonPostSetup a text/plain content type
     * with a UTF-8 charset, so non-ASCII values are encoded as UTF-8.
     */
    private static final Charset utf8 = Charset.forName("UTF-8");
    private static final ContentType contentTypeUTF8 =
        ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), utf8);

    private static final Log log = LogFactory.getLog(Apache4xHttpConnectionProvider.class);
    /**
     * DEBUG and TRACE are read once when the class loads, so changing the log level at runtime
     * does not change which guarded log statements run.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    private static final boolean TRACE = log.isTraceEnabled();

    /**
     * Fixed at construction; when true, openConnection puts a BasicScheme for each request's
     * target host into authCache before executing.
     */
    private final boolean preemptiveAuth;
    /**
     * Only its credentials provider is used after construction; openConnection copies it into each
     * per-request context instead of executing with this context directly.
     */
    private final HttpClientContext clientContext;
    /**
     * Created inside configureClientContext and shared by clientContext and every per-request
     * context, so concurrent requests read and write the same cache.
     */
    private AuthCache authCache;


    // ------------------------------------------------------------------------
    /**
     * Create a new instance of Apache4xHttpConnectionProvider using the
     * given credentials.
     */
    public Apache4xHttpConnectionProvider(String username,
                                          String password,
                                          boolean preemptive)
    {
        // Any EIAppsConfigurationException in the block below replaces all three values with their
        // defaults, even ones already read; if the socket timeout is read but the connect timeout
        // lookup throws, the socket timeout is reset to its default too.
        EIAppsConfiguration config = null;
        Boolean acceptSelfSignedCerts = false;
        Integer socketTimeout = null;
        Integer connectionTimeout = null;
        try
        {
            config = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
            socketTimeout = config.getConfigurationPropertyAsInt(EIAppsPropertyKeys.CONNECTION_SOCKET_TIMEOUT);
            connectionTimeout = config.getConfigurationPropertyAsInt(EIAppsPropertyKeys.CONNECTION_TIMEOUT);
            acceptSelfSignedCerts = config.getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.CONNECTION_ALLCERTS);
        }
        catch(EIAppsConfigurationException e)
        {
            // Fall back to the default values
            socketTimeout = Integer.parseInt(EIAppsPropertyKeys.CONNECTION_SOCKET_TIMEOUT.getDefaultValue());
            // The defaults are strings parsed here, so a default that is not a decimal integer
            // makes Integer.parseInt throw NumberFormatException out of the constructor.
            connectionTimeout = Integer.parseInt(EIAppsPropertyKeys.CONNECTION_TIMEOUT.getDefaultValue());
            acceptSelfSignedCerts = Boolean.parseBoolean(EIAppsPropertyKeys.CONNECTION_ALLCERTS.getDefaultValue());
            log.info("Could not open properties file for " +
                        "determining if self signed certs are OK. Defaulting to [" +
                        acceptSelfSignedCerts + "]");
        }

        // The access time starts at construction, so a provider that was never used still reports
        // when it was created.
        lastAccess = System.currentTimeMillis();
        preemptiveAuth = preemptive;

        // Has to run in the constructor because besides the credentials it also creates authCache,
        // which openConnection dereferences on every request.
        clientContext = configureClientContext(username, password);

        // Now create the http client and associate it with its client context
        HttpClientBuilder clientBuilder = HttpClients.custom();

        // The keep-alive strategy, redirect strategy and pool are set before build; settings
        // applied to the builder after build would not reach the client already created.
        clientBuilder.setKeepAliveStrategy(getKeepAliveStrategy());
        clientBuilder.setRedirectStrategy(getRedirectStrategy());
        clientBuilder.setConnectionManager(getClientManager(acceptSelfSignedCerts));

        // Socket, connect and connection request timeouts
        clientBuilder.setDefaultRequestConfig(buildRequestConfig(socketTimeout, connectionTimeout));

        // The client keeps no reference to clientContext; credentials reach requests only through
        // the per-request contexts built in openConnection.
        client = clientBuilder.build();
    }


    // ------------------------------------------------------------------------
    private HttpClientContext configureClientContext(String username,
                                                     String password)
    {
        // Credentials are set only if username is non-null and non-empty and password is non-null;
        // ("user", "") gets a provider with an empty password, while ("", "x") or a null password
        // gets none.
        HttpClientContext context = HttpClientContext.create();

        // Set the credentials in client context (if we are using authentication)
        if ((username != null) && (password != null) && !username.isEmpty())
        {
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY matches any host, port and realm, so these credentials are offered to
            // whichever server challenges, including a redirect target.
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

            context.setCredentialsProvider(credsProvider);
        }

        // Auth cache keyed by HttpHost, filled per request if preemptive, else once a challenge is answered
        authCache = new BasicAuthCache();
        // The cache field is assigned here, so calling this method again would replace the cache
        // that earlier contexts share.
        context.setAuthCache(authCache);

        return context;
    }


    // ------------------------------------------------------------------------
    private RequestConfig buildRequestConfig(Integer socketTimeout,
                                             Integer connectionTimeout)
    {
        // Redirects are followed, and circular redirects are allowed, so revisiting a URI during
        // one redirect chain does not abort the request.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        requestConfigBuilder.setRedirectsEnabled(true);
        requestConfigBuilder.setCircularRedirectsAllowed(true);
        // HttpClient reads these as milliseconds; one connectionTimeout value bounds both opening
        // the socket and waiting for a pooled connection, so 30000 gives up to 30 seconds for each
        // phase.
        requestConfigBuilder.setSocketTimeout(socketTimeout);
        requestConfigBuilder.setConnectTimeout(connectionTimeout);
        requestConfigBuilder.setConnectionRequestTimeout(connectionTimeout);
        return requestConfigBuilder.build();
    }


    // ------------------------------------------------------------------------
    private PoolingHttpClientConnectionManager getClientManager(Boolean acceptSelfSignedCerts)
    {
        // Picks the socket factory registry: a custom one when self-signed certificates are
        // accepted, otherwise the pool's built-in default.
        PoolingHttpClientConnectionManager clientMgr;

        if (acceptSelfSignedCerts)
        {
            clientMgr = new PoolingHttpClientConnectionManager(acceptSelfSignedCerts());
        }
        else
        {
            clientMgr = new PoolingHttpClientConnectionManager();
        }
        // With 50 per route and 500 in total, a 51st concurrent request to one host waits for a
        // free connection, up to the connection request timeout, even though the total limit is
        // not reached.
        clientMgr.setDefaultMaxPerRoute(50);
        clientMgr.setMaxTotal(500);
        return clientMgr;
    }


    // ------------------------------------------------------------------------
    /**
     * @return a redirect strategy that re-posts the entity when a POST is
     *         redirected with 301 or 302
     */
    private LaxRedirectStrategy getRedirectStrategy()
    {
        // Overrides only getRedirect, so which responses count as redirects is still decided by
        // LaxRedirectStrategy.
        LaxRedirectStrategy redirectStrategy = new LaxRedirectStrategy()
        {

            /**
             * @see org.apache.http.impl.client.LaxRedirectStrategy#getRedirect(org.apache.http.HttpRequest,
             *      org.apache.http.HttpResponse,
             *      org.apache.http.protocol.HttpContext)
             */
            @Override
            public HttpUriRequest getRedirect(HttpRequest request,
                                              HttpResponse response,
                                              HttpContext context) throws ProtocolException
            {
                HttpUriRequest redirectRequest = null;
                // Resolves the Location header of the response against the request, giving the
                // absolute URI the redirect goes to.
                URI uri = getLocationURI(request, response, context);
                String method = request.getRequestLine().getMethod();
                // A POST answered with 302 or 301 is re-sent as a POST to the new location
                // carrying the original entity; every other method or status goes to the
                // superclass's redirect handling.
                if (method.equalsIgnoreCase(HttpPost.METHOD_NAME)
                        && ((response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP)
                                || (response.getStatusLine()
                                        .getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM)))
                {
                    HttpEntityEnclosingRequestBase httpPost = new HttpPost(uri);
                    if (request instanceof HttpEntityEnclosingRequest)
                    {
                        // The same entity object is reused, so the redirected POST sends the body
                        // again instead of an empty request.
                        httpPost.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
                        redirectRequest = httpPost;
                    }
                }
                else
                {
                    redirectRequest = super.getRedirect(request, response, context);
                }

                // The trace line reports the method actually used, showing whether a POST stayed a
                // POST after the redirect.
                if (TRACE)
                {
                    log.trace(String.format("New redirect URI: %s, method: %s",
                                            uri,
                                            redirectRequest.getMethod()));
                }

                return redirectRequest;
            }
        };
        return redirectStrategy;
    }


    // ------------------------------------------------------------------------
    private ConnectionKeepAliveStrategy getKeepAliveStrategy()
    {

        // Honor 'keep-alive' header
        ConnectionKeepAliveStrategy keepAliveStrategy = new DefaultConnectionKeepAliveStrategy()
        {
            // Does not call the superclass, so only this parsing of the Keep-Alive header decides
            // how long an idle pooled connection is kept.
            @Override
            public long getKeepAliveDuration(HttpResponse response,
                                             HttpContext context)
            {
                // A header "Keep-Alive: timeout=5, max=100" yields elements timeout=5 and max=100;
                // max is skipped and timeout gives 5 * 1000 = 5000 milliseconds. The first
                // parsable timeout wins.
                HeaderElementIterator it =
                    new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
                while (it.hasNext())
                {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    if ((value != null) && param.equalsIgnoreCase("timeout"))
                    {
                        try
                        {
                            // A non-numeric timeout such as timeout=abc throws
                            // NumberFormatException, which is swallowed, so the loop moves on to
                            // later elements and finally to the 30-second default.
                            return Long.parseLong(value) * 1000;
                        }
                        catch (NumberFormatException e)
                        {
                            // Ignore this error
                        }
                    }
                }

                return DEFAULT_SOCKET_KEEPALIVE;
            }
        };
        return keepAliveStrategy;
    }


    // ------------------------------------------------------------------------
    /**
     * @return preemptiveAuth
     */
    public boolean isPreemptiveAuth()
    {
        // Returns the same value as usesPreemptiveAuthentication.
        return preemptiveAuth;
    }


    // ------------------------------------------------------------------------
    /**
     * Returns a handle to the current Http client object.
     * 
     * @return handle to http client instance
     */
    public CloseableHttpClient getClient()
    {
        // Callers that execute on this client directly skip openConnection, so they get neither
        // the status-to-exception mapping nor the shared credentials and auth cache.
        return client;
    }


    // ------------------------------------------------------------------------
    @Override
    public void shutdown()
    {
        try
        {
            // Closing the client also closes its pooled connections; an IOException is only
            // logged, never rethrown, so shutdown always returns normally.
            client.close();
        }
        catch (IOException e)
        {
            log.warn("An exception occurred while trying to shut down the PoolingHttpClientConnectionManager, this may cause subsequent errors. -- " +
                     e.getMessage());
            if (DEBUG)
            {
                log.debug("Couldn't shutdown connectionClient", e);
            }
        }
    }


    // ------------------------------------------------------------------------
    /**
     * @param accessTime
     */
    @Override
    public void updateLastAccessTime(long accessTime)
    {
        // Stores the given value as is; the timestamp is not checked against the current value or
        // the clock.
        lastAccess = accessTime;
    }


    // ------------------------------------------------------------------------
    /**
     * @return last access time
     */
    @Override
    public long getLastAccessTime()
    {
        return lastAccess;
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#openHttpGetConnection(java.lang.String,
     *      java.util.Map, java.util.Map)
     */
    @Override
    public ConnectionManager.BasicHttpResponse openHttpGetConnection(String url,
                                                   Map<String, String> headers,
                                                   Map<String, String> queryParams)
    {
        // Unlike openHttpGetConnectionAsStream, the response reads its stream and stores the body
        // before it is returned.
        HttpGet request = commonGetSetup(url, queryParams);

        ConnectionManager.BasicHttpResponse response = openConnection(request, headers);
        response.consumeStreamAndSetResponseBody();

        return response;
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#openHttpGetConnectionAsStream(java.lang.String,
     *      java.util.Map, java.util.Map)
     */
    @Override
    public ConnectionManager.BasicHttpResponse openHttpGetConnectionAsStream(String url,
                                                           Map<String, String> headers,
                                                           Map<String, String> queryParams)
    {
        // The caller gets the open entity stream and must read or close it, which is what lets
        // HttpClient return the leased connection to the pool.
        HttpGet request = commonGetSetup(url, queryParams);

        return openConnection(request, headers);
    }


    // ------------------------------------------------------------------------
    private HttpGet commonGetSetup(String url,
                                   Map<String, String> queryParams)
    {
        // HttpGet(String) builds its URI with URI.create, so a malformed url throws
        // IllegalArgumentException before any parameters are added.
        HttpGet request = new HttpGet(url);

        if (queryParams != null)
        {
            URIBuilder uriBuilder = new URIBuilder(request.getURI());
            Set<String> paramSet = queryParams.keySet();
            for (String param : paramSet)
            {
                uriBuilder.addParameter(param, queryParams.get(param));
            }
            try
            {
                URI uri = uriBuilder.build();
                request.setURI(uri);
            }
            catch (URISyntaxException e)
            {
                // On failure the request keeps the original URL without the extra parameters, and
                // this is logged only at debug level.
                if (DEBUG)
                {
                    log.debug("Unable to build uri for request using the " +
                                "query parameters, continuing without them. -- ", e);
                }
            }
        }
        return request;
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#openHttpPostConnection(java.lang.String,
     *      java.util.Map, java.util.Map)
     */
    @Override
    public ConnectionManager.BasicHttpResponse openHttpPostConnection(String url,
                                                    Map<String, String> headers,
                                                    Map<String, String> bodyParams)
    {
        // The three-argument form always uses lax multipart mode.
        return openHttpPostConnection(url, headers, bodyParams, false);
    }


    // ------------------------------------------------------------------------
    /**
     * @param url
     * @param headers
     * @param bodyParams
     * @param useStrictMultipart whether to use strict multipart/form-data semantics
     * @return the response with its body already read
     */
    @Override
    public ConnectionManager.BasicHttpResponse openHttpPostConnection(String url,
                                                    Map<String, String> headers,
                                                    Map<String, String> bodyParams,
                                                    boolean useStrictMultipart)
    {
        // Unlike openHttpPostConnectionAsStream, the response reads its stream and stores the body
        // before it is returned.
        HttpPost request = commonPostSetup(url, bodyParams, useStrictMultipart);

        // Process the response
        ConnectionManager.BasicHttpResponse response = openConnection(request, headers);
        response.consumeStreamAndSetResponseBody();

        return response;
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#openHttpPostConnectionAsStream(java.lang.String,
     *      java.util.Map, java.util.Map)
     */
    @Override
    public ConnectionManager.BasicHttpResponse openHttpPostConnectionAsStream(String url,
                                                            Map<String, String> headers,
                                                            Map<String, String> bodyParams)
    {
        // Strict mode is not available here; the stream variant always builds the multipart body
        // in lax mode.
        HttpPost request = commonPostSetup(url, bodyParams, false);
        ConnectionManager.BasicHttpResponse response = openConnection(request, headers);

        return response;
    }


    // ------------------------------------------------------------------------
    private HttpPost commonPostSetup(String url,
                                     Map<String, String> bodyParams,
                                     boolean useStrictMultipart)
    {
        // A null bodyParams leaves the POST without an entity, so the request has an empty body
        // instead of an empty multipart form.
        HttpPost request = new HttpPost(url);

        // Add the body params as multipart text parts
        if (bodyParams != null)
        {
            Set<String> paramSet = bodyParams.keySet();
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

            // The flag only chooses the builder's strict or lax multipart mode; the parts
            // themselves are added the same way.
            if (useStrictMultipart)
            {
                entityBuilder.setStrictMode();
            }
            else
            {
                entityBuilder.setLaxMode();
            }

            for (String paramName : paramSet)
            {
                String content = bodyParams.get(paramName);

                // Each value becomes its own text part named by its key, typed with
                // contentTypeUTF8; parts follow the map's key iteration order.
                entityBuilder.addTextBody(paramName,
                                          content,
                                          contentTypeUTF8);
            }
            // The built entity sets the request's multipart Content-Type, including its boundary,
            // so callers should not pass their own Content-Type header.
            request.setEntity(entityBuilder.build());
        }
        return request;
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#openHttpPostConnectionWithRawBody(java.lang.String,
     *      java.util.Map, java.lang.String)
     */
    @Override
    public ConnectionManager.BasicHttpResponse openHttpPostConnectionWithRawBody(String url,
                                                               Map<String, String> headers,
                                                               String body)
    {
        // The body is sent as a single text/plain entity encoded in UTF-8 rather than multipart,
        // and the response is returned with its stream still open.
        HttpPost request = new HttpPost(url);

        // Add the raw body
        if (body != null)
        {
            try
            {
                request.setEntity(new StringEntity(body, "text/plain", "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // The checked UnsupportedEncodingException is rethrown unchecked as
                // HttpConnectionException.
                throw new HttpConnectionException(e);
            }
        }
        return openConnection(request, headers);
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#checkConnectionPost(java.lang.String)
     */
    @Override
    public boolean checkConnectionPost(String url)
    {
        // Sends an empty POST with no caller headers and no context, so the credentials and auth
        // cache set up in the constructor are not used for this probe.
        HttpPost postRequest = new HttpPost(url);
        HttpEntity entity = null;
        HttpResponse response = null;
        try
        {
            response = client.execute(postRequest);
            int status = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            // 200, 201, 302 and 301 count as reachable; any other status, including 401 or 500,
            // returns false rather than throwing.
            if ((status == HttpURLConnection.HTTP_OK)
                    || (status == HttpURLConnection.HTTP_CREATED)
                    || (status == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (status == HttpURLConnection.HTTP_MOVED_PERM))
            {
                return true;
            }
            return false;
        }
        catch (HttpHostConnectException e)
        {
            // A refused connection or a host with no route returns false; these catches must stay
            // above the IOException catch, because Java rejects catching a subclass after its
            // superclass.
            return false;
        }
        catch (NoRouteToHostException e)
        {
            return false;
        }
        catch (SSLException ssl)
        {
            log.warn("An ssl exception occurred checking the connection to [" + url + "]");
            // SSL failures are not treated as unreachable: they are logged and rethrown as a
            // RepositoryProviderException of type SSL_EXCEPTION.
            throw new RepositoryProviderException(ssl, ExternalServiceExceptionType.SSL_EXCEPTION);
        }
        catch (ClientProtocolException e)
        {
            throw new HttpConnectionException(e);
        }
        catch (IOException e)
        {
            throw new HttpConnectionException(e);
        }
        finally
        {
            try
            {
                // Drains the entity so the connection can go back to the pool; EntityUtils.consume
                // does nothing for null, which covers failures before the entity was obtained.
                EntityUtils.consume(entity);
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#checkConnectionGet(java.lang.String)
     */
    @Override
    public boolean checkConnectionGet(String url)
    {
        // Mirrors checkConnectionPost with an empty GET: same reachable status codes, same
        // exception mapping, and likewise no configured credentials.
        HttpGet getRequest = new HttpGet(url);
        HttpEntity entity = null;
        HttpResponse response = null;
        try
        {
            response = client.execute(getRequest);
            int status = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            if ((status == HttpURLConnection.HTTP_OK)
                    || (status == HttpURLConnection.HTTP_CREATED)
                    || (status == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (status == HttpURLConnection.HTTP_MOVED_PERM))
            {
                return true;
            }
            return false;
        }
        catch (HttpHostConnectException e)
        {
            return false;
        }
        catch (NoRouteToHostException e)
        {
            return false;
        }
        catch (SSLException ssl)
        {
            log.warn("An ssl exception occurred checking the connection to [" + url + "]");
            throw new RepositoryProviderException(ssl, ExternalServiceExceptionType.SSL_EXCEPTION);
        }
        catch (ClientProtocolException e)
        {
            throw new HttpConnectionException(e);
        }
        catch (IOException e)
        {
            throw new HttpConnectionException(e);
        }
        finally
        {
            try
            {
                EntityUtils.consume(entity);
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }


    // ------------------------------------------------------------------------
    /**
     * Executes the request and turns error statuses into exceptions.
     * 
     * @param request
     * @param headers
     */
    private ConnectionManager.BasicHttpResponse openConnection(HttpRequestBase request,
                                             Map<String, String> headers)
    {
        // Headers are added with addHeader, so a name the request already carries gets a second
        // header; they are in place before execution and are resent on redirects the client builds
        // from this request.
        if (headers != null)
        {
            Set<String> headerSet = headers.keySet();
            for (String headerName : headerSet)
            {
                request.addHeader(headerName, headers.get(headerName));
            }
        }

        // Process the response
        int status = 0;
        // The URI is recorded before execution so the error and redirect log lines name the URI
        // the caller asked for.
        String originalPath = request.getURI().toString();

        // if preemptive authentication has been set, initialize the
        // cache with the target host as the key

        if (preemptiveAuth)
        {
            HttpHost host = URIUtils.extractHost(request.getURI());
            if (host != null)
            {
                // Caching a BasicScheme for the host makes HttpClient send Basic credentials on
                // the first request instead of waiting for a 401 challenge.
                authCache.put(host, new BasicScheme());
            }
        }

        HttpEntity entity = null;
        HttpResponse response = null;
        Header[] responseHeaderArry = null; // headers from response
        InputStream stream = null;
        try
        {
            if (DEBUG)
            {
                log.debug(String.format("original request URI: %s -- method: %s",
                                        request.getURI(),
                                        request.getMethod()));
            }

            // A context per request: concurrent requests share only the credentials and the auth cache
            HttpClientContext requestContext = HttpClientContext.create();
            // Only the credentials provider and auth cache are shared; anything else HttpClient
            // stores in the context during execution stays with this one request.
            requestContext.setCredentialsProvider(clientContext.getCredentialsProvider());
            requestContext.setAuthCache(authCache);
            // The status read below is that of the final response, after the client has followed
            // any redirects.
            response = client.execute(request, requestContext);
            status = response.getStatusLine().getStatusCode();

            if (DEBUG)
            {
                log.debug(String.format("response status code: %s -- statusLine: %s",
                                        status,
                                        response.getStatusLine()));
            }

            // The stream is left open here; it is handed to the returned response
            entity = response.getEntity();
            stream = entity.getContent();
            // Headers are taken from the same final response whose stream is handed back to the
            // caller.
            responseHeaderArry = response.getAllHeaders();
        }
        catch (SSLException ssl)
        {
            // SSLException must be caught before IOException; SSL failures map to SSL_EXCEPTION,
            // while any other I/O failure, such as a timeout or refused connection, maps to
            // INTERNAL_SERVER_ERROR.
            log.warn("An ssl exception occurred performing a request to [" + request.getURI() + "]");
            throw new RepositoryProviderException(ssl, ExternalServiceExceptionType.SSL_EXCEPTION);
        }
        catch (IOException e)
        {
            throw new RepositoryProviderException(e, ExternalServiceExceptionType.INTERNAL_SERVER_ERROR);
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions are logged at error level and then rethrown unchanged, so callers
            // see the original exception type.
            log.error("DIAGNOSIS: exception in connection provider, see SOFT-961", e);
            throw e;
        }

        // If the status is not one of those listed below, there will be an
        // error. So, turn the error from the web server into a Java exception
        if ((status != HttpURLConnection.HTTP_OK)
                && (status != HttpURLConnection.HTTP_CREATED)
                && (status != HttpURLConnection.HTTP_MOVED_TEMP)
                && (status != HttpURLConnection.HTTP_MOVED_PERM))
        {
            // Stays an empty string when there is no entity or reading it fails, so the exception
            // message always has a body part.
            String responseBody = "";

            try // with finally to clean up Entity
            {
                try
                {
                    if (entity != null)
                    {
                        // UTF-8 is only the fallback; a charset declared in the response's
                        // Content-Type takes precedence.
                        responseBody =
                            EntityUtils.toString(entity, "UTF-8");
                    }
                }
                catch (IOException e)
                {
                    log.warn("Unable to get response body content. [" +
                             e.getMessage() + "]");
                    if (DEBUG)
                    {
                        log.debug(e);
                    }
                }
            }
            finally
            {
                try // to clean up stream
                {
                    // Draining after the read is a no-op if toString already read everything;
                    // otherwise it frees the connection, and its own I/O errors are ignored.
                    EntityUtils.consume(entity);
                }
                catch (IOException e)
                {
                    // ignore
                }
            }

            // A status that getTypeFromStatus maps to a type throws with that type alone, leaving
            // the body out of the exception; an unmapped status falls through to
            // UNEXPECTED_HTTP_STATUS.
            ExternalServiceExceptionType type = ExternalServiceExceptionType.getTypeFromStatus(status);
            if (type != null)
            {
                log.warn(type.getMessage());
                // Response bodies of 401-type failures are never written to the debug log; other
                // mapped failures log status, path and body at debug level.
                if ((type != ExternalServiceExceptionType.UNAUTHORIZED) && DEBUG)
                {
                    log.debug("Response returned with error code: " + status + " [" + originalPath + "]");
                    log.debug("Response body: " + responseBody);
                }
                throw new RepositoryProviderException(type);
            }

            // If the http status is not accounted for then depend on the service
            // that is catching the exception to identifying the status that came back
            String message = "Operation failed with status: " + status + " response: " + responseBody;
            if (DEBUG)
            {
                log.debug("Unexpected http status returned. " + message);
            }
            throw new RepositoryProviderException(message, ExternalServiceExceptionType.UNEXPECTED_HTTP_STATUS);
        }
        else
        {

            // If the status is a redirect, log it
            if ((status == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (status == HttpURLConnection.HTTP_MOVED_PERM))
            {
                // Runs when the final response is itself a 302 or 301, meaning the client handed
                // back the redirect instead of following it; the message names the Location it
                // points to.
                StringBuilder strBuild = new StringBuilder();
                // 302 is reported as Temporary and 301 as Permanent.
                strBuild.append((status == HttpURLConnection.HTTP_MOVED_TEMP ? "Temporary" : "Permanent"));
                strBuild.append(" redirect encountered for url: '");
                strBuild.append(originalPath);
                strBuild.append("' should be: '");
                strBuild.append(response.getFirstHeader("Location").getValue());
                strBuild.append("'");
                if (TRACE)
                {
                    log.trace(strBuild.toString());
                }
            }
        }

        // Copy the response headers into a map of header name to value set
        HashMap<String, Set<String>> responseHeaderMap = new HashMap<String, Set<String>>(responseHeaderArry.length);
        for (Header responseHeader : responseHeaderArry)
        {
            // get the value set for a header
            String headerName = responseHeader.getName();
            Set<String> headerValSet = responseHeaderMap.get(headerName);

            // check if a value set exists in the responseHeaderMap for this header
            if (headerValSet == null)
            {
                // if not, create a new value set
                headerValSet = new HashSet<String>(1);
                responseHeaderMap.put(headerName, headerValSet);
            }

            // add this value to the set
            headerValSet.add(responseHeader.getValue());
        }

        // The stream is returned unread; the buffered helpers read it afterwards, while stream
        // callers own closing it.
        return new ConnectionManager.BasicHttpResponse(status, stream, responseHeaderMap);
    }


    // ------------------------------------------------------------------------
    /**
     * @see org.dorrorix.services.connection.ConnectionProvider#usesPreemptiveAuthentication()
     */
    @Override
    public boolean usesPreemptiveAuthentication()
    {
        // Returns the same value as isPreemptiveAuth.
        return preemptiveAuth;
    }


    // ------------------------------------------------------------------------
    /**
     * @return a socket factory registry that will allow self-signed certificates,
     *         or null if it could not be built
     */
    private Registry<ConnectionSocketFactory> acceptSelfSignedCerts()
    {
        // Builds a TLS context whose trust check accepts self-signed certificates; a null trust
        // store means all other certificates are checked against the JVM's default trust material.
        try
        {
            // Trust self-signed SSL certs
            SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            sslContextBuilder.useTLS();
            sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            // Hostname verification stays on through the default verifier, so a self-signed
            // certificate whose name does not match the host is still rejected.
            SSLConnectionSocketFactory socketFactory =
                new SSLConnectionSocketFactory(sslContextBuilder.build(),
                                               SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Register the socket factories for both schemes
            RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.create();
            // The pool uses only this registry, so plain http must be registered too or http URLs
            // would have no socket factory.
            socketFactoryRegistry.register("https", socketFactory);
            socketFactoryRegistry.register("http", PlainConnectionSocketFactory.INSTANCE);

            return socketFactoryRegistry.build();
        }
        catch (NoSuchAlgorithmException e)
        {
            log.warn("Could not set TLS in SSL context while configuring for " +
                        "self signed certs [" + e.getMessage() + "]");
            if (DEBUG)
            {
                log.debug(e);
            }
        }
        catch (KeyManagementException e)
        {
            log.warn("Key management exception while configuring for self " +
                     "signed certs [" + e.getMessage() + "]");
            if (DEBUG)
            {
                log.debug(e);
            }
        }
        catch (KeyStoreException e)
        {
            log.warn("Key store exception while configuring for self " +
                     "signed certs [" + e.getMessage() + "]");
            if (DEBUG)
            {
                log.debug(e);
            }
        }
        // Each of the three checked failures is logged and falls through to this null return.
        return null;
    }

}
