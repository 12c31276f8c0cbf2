package org.dorrorix.common.util.exception;

/**
 * Kinds of failure of an outside service (repository, search index ...).
 */
public enum ExternalServiceExceptionType {
	/**
	 * Each constant carries the default message ExternalServiceException uses when it is given no
	 * message.
	 */
	UNAUTHORIZED("Not authorized: the login was refused or the session has expired."),
	INTERNAL_SERVER_ERROR("The service reported an internal server error."),
	SSL_EXCEPTION("The secure connection to the service failed."),
	FAILED_ACTION("The requested action failed."),
	UNEXPECTED_HTTP_STATUS("The service answered with an unexpected HTTP status.");

	private final String message;

	private ExternalServiceExceptionType(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the type an HTTP error status stands for: 401 UNAUTHORIZED, 500 INTERNAL_SERVER_ERROR;
	 * null for any other status.
	 */
	public static ExternalServiceExceptionType getTypeFromStatus(int httpStatus) {
		// Only 401 and 500 are mapped, so callers must handle null for any other status, such as
		// 403 or 503.
		switch (httpStatus) {
		case 401:
			return UNAUTHORIZED;
		case 500:
			return INTERNAL_SERVER_ERROR;
		default:
			return null;
		}
	}
}
