package org.dorrorix.services.tributary;

/**
 * The states of a Tributary conversation (see TributaryConversation.isPermissibleNextState).
 */
public enum State {
    /**
     * JAXB writes these constants by name, so renaming one breaks reading stored conversations.
     */
    IN_ERROR,
    WAITING_FOR_PROVIDER,
    WAITING_FOR_REQUESTOR,
    WAITING_FOR_FEEDBACK,
    DENIED,
    CANCELLED,
    CLOSED
}
