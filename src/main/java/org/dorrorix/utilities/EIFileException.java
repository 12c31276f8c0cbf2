package org.dorrorix.utilities;

/**
 * Thrown when a file cannot be found, read or written.
 */
public class EIFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public EIFileException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying IOException as the cause.
	 */
	public EIFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
