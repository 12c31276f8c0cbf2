package org.dorrorix.utilities;

/**
 * Thrown when the apps properties file cannot be found or read.
 */
public class EIAppsConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used when no file name is given or the file is not found.
	 */
	public EIAppsConfigurationException(String message) {
		super(message);
	}

	/**
	 * Keeps the read failure as the cause.
	 */
	public EIAppsConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
