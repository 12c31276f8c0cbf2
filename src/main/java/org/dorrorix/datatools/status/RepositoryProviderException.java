package org.dorrorix.datatools.status;

/**
 * Extends Exception, so this is checked: callers must catch or declare it.
 */
public class RepositoryProviderException extends Exception {

    /**
     * Message and cause both stay null.
     */
    public RepositoryProviderException() {
    }

    /**
     * The constructor with a message argument.
     * @param message The message
     */
    public RepositoryProviderException(final String message) {
        super(message);
    }

    /**
     * The constructor with a nested Throwable argument.
     * @param t The throwable
     */
    public RepositoryProviderException(final Throwable t) {
        // The message becomes t.toString(), or null when t is null.
        super(t);
    }

    /**
     * The constructor with a message argument, and a nested Throwable
     * argument.
     * @param message The message
     * @param t The throwable
     */
    public RepositoryProviderException(final String message, final Throwable t) {
        super(message, t);
    }
}
