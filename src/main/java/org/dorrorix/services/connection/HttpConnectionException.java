package org.dorrorix.services.connection;

/**
 * An HTTP request could not be made or its response could not be read.
 */
public class HttpConnectionException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so I/O failures pass up through callers that declare no exceptions.
     */
    public HttpConnectionException(Throwable cause)
    {
        super(cause);
    }
}
