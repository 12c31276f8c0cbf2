/*
 * Checked exception for a string that cannot be parsed; the two-argument constructor keeps the
 * original exception as the cause.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb;

/**
 * An exception class for unprocessable strings.
 */
public class UnparsableStringException extends Exception {

    private static final long serialVersionUID = -6640016323804815013L;


    public UnparsableStringException() {
	super();
    }

    public UnparsableStringException(String msg) {
	super(msg);
    }

    public UnparsableStringException(String msg, Exception nested) {
	super(msg, nested);
    }
}
