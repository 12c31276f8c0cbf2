/*
 * Runtime exception that carries an ExternalServiceExceptionType beside its message and cause.
 */
package org.dorrorix.common.util.exception;

/**
 * Unchecked failure of an outside service, with its kind.
 */
public class ExternalServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ExternalServiceExceptionType type;

	public ExternalServiceException(String message, Throwable cause, ExternalServiceExceptionType type) {
		// A null message takes the type's own text; with both null, the message stays null.
		super(message != null ? message : (type != null ? type.getMessage() : null), cause);
		this.type = type;
	}

	public ExternalServiceExceptionType getType() {
		return type;
	}
}
