package org.dorrorix.datatools.etl;

/**
 * Unchecked failure of an ETL run. A typed exception's message starts with its type's text,
 * e.g. "Mandatory input missing: Data directory".
 */
public class ETLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum ETLExceptionType {
		fileProblem("File problem"),
		invalidDirectory("Invalid directory"),
		mandatoryInput("Mandatory input missing"),
		templateMisconfiguration("Template misconfiguration");

		private final String text;

		private ETLExceptionType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public ETLException(String message) {
		this(null, message, null);
	}

	public ETLException(Throwable cause) {
		// With only a cause, the message is the cause's toString(), or null when the cause is
		// null, as RuntimeException(Throwable) defines.
		super(cause);
	}

	public ETLException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public ETLException(ETLExceptionType type, String message) {
		this(type, message, null);
	}

	public ETLException(ETLExceptionType type, String message, Throwable cause) {
		// A null type leaves the message as given; otherwise the enum's toString() text becomes
		// the prefix.
		super(type == null ? message : type + ": " + message, cause);
	}
}
