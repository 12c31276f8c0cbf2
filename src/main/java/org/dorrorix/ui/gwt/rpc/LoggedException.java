package org.dorrorix.ui.gwt.rpc;

import java.io.Serializable;

/**
 * A server failure that was logged on the server and is reported to the client by its message only.
 */
public class LoggedException extends Exception implements Serializable {

    /**
     * Serialization version of this exception class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Public no-argument constructor, which GWT serialization needs to rebuild the exception on
     * the client.
     */
    public LoggedException() {
    }

    public LoggedException(String message) {
        super(message);
    }
}
