package org.dorrorix.datatools.client.status;

import java.io.Serializable;

/**
 * A repository failure reported to the datatools client by {@link
 * org.dorrorix.datatools.client.rpc.DataManagmentService}; it reaches the client through the
 * callback's onFailure with the server's message.
 */
public class ClientSideRepositoryException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message null. Kept so the exception can be rebuilt when it is deserialized.
     */
    public ClientSideRepositoryException() {
    }

    public ClientSideRepositoryException(String message) {
        super(message);
    }
}
