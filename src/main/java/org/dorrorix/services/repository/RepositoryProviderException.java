package org.dorrorix.services.repository;

import org.dorrorix.common.util.exception.ExternalServiceException;
import org.dorrorix.common.util.exception.ExternalServiceExceptionType;

/**
 * Unchecked failure of a repository request; without a message, the type's message is used.
 */
public class RepositoryProviderException extends ExternalServiceException {

	private static final long serialVersionUID = 1L;

	public RepositoryProviderException(ExternalServiceExceptionType type) {
		super(null, null, type);
	}

	public RepositoryProviderException(String message, ExternalServiceExceptionType type) {
		super(message, null, type);
	}

	/**
	 * The message stays null even when a cause is given, so the message comes from the type, as in
	 * the other constructors.
	 */
	public RepositoryProviderException(Throwable cause, ExternalServiceExceptionType type) {
		super(null, cause, type);
	}
}
