package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import org.dorrorix.datatools.etl.datafeeds.dshb.Constants;

/**
 * Text parsed from a data sheet, given as output columns: header texts and, at the same
 * positions, their values (null allowed).
 */
public abstract class SerializableText {

    /** Columns the PDF processor writes before an object's own columns. */
    static final String FILE_PREFIX_HEADERS = "INDEX|DATA SHEET LINK|URL|ANTIBODY NAME|";

    /**
     * getHeaders and getValues must return arrays of the same length, in matching order.
     */
    public abstract String[] getHeaders();

    public abstract String[] getValues();

    /** The values joined by "|", a null as an empty cell. */
    public String valuesToString() {
        return join(getValues());
    }

    /**
     * For example, {"a", null, "b"} gives "a||b", and an empty array gives "".
     */
    static String join(String[] cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                sb.append(Constants.DELIM_COLS_IN_OBJ);
            }
            sb.append(cells[i] == null ? "" : cells[i]);
        }
        return sb.toString();
    }
}
