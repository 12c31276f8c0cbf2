package org.dorrorix.ui.gwt.rpc;

import java.io.Serializable;

/**
 * The session id sent with a request is missing or no longer known to the repository.
 */
public class InvalidSessionIdException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to rebuild the exception on the client.
     */
    public InvalidSessionIdException() {
    }

    public InvalidSessionIdException(String message) {
        super(message);
    }
}
