/*
 * Checked exception for a PDF that FileUtils cannot download or read; the two-argument constructor
 * keeps the underlying IOException as the cause.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb;

/**
 * An exception class for unprocessable PDFs.
 */
public class PDFInvalidResourceException extends Exception {

    private static final long serialVersionUID = -1635162919132271456L;

    public PDFInvalidResourceException() {
	super();
    }

    public PDFInvalidResourceException(String msg) {
	super(msg);
    }

    public PDFInvalidResourceException(String msg, Exception nested) {
	super(msg, nested);
    }
}
