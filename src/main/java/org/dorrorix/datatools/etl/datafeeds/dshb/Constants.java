package org.dorrorix.datatools.etl.datafeeds.dshb;

public class Constants {
    // eagle-i instance resources
    public static final String DSHB_LABEL = "Developmental Studies Hybridoma Bank";
    public static final String DSHB_TYPE = "Center";

    // for creation of antibody registry URL
    public static final String ABR_URL_PREFIX = "http://antibodyregistry.org/";

    // delimiters
    public static final String DELIM_COLS_IN_OBJ = "|";  // delmiter for data columns within an object field
    public static final String DELIM_VALS_IN_COL = ";";  // delmiter for data cells within a column
    /**
     * Resolved once at class load from the JVM's platform line separator, so output written with
     * it differs between Windows and Unix hosts.
     */
    public static final String CRLF = System.getProperty("line.separator");

    // reoccurring character sets
    public static final String[] GROUPING_CHARS = {"{", "(", "[", "]", ")", "}"};
    public static final String[] PUNCTUATION_CHARS = {".", ";", ",", "!"};

    /**
     * NotAvailable and NotDeterminable are distinct states, kept apart from a plain NO.
     */
    public enum Designation {
        YES, NO, NotAvailable, NotDeterminable
    }


}
