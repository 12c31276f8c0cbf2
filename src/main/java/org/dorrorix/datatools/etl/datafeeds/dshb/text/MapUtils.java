package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.Constants;

/**
 * Reads the text maps (institutions, organisms). Format: "|"-separated lines; the first line names
 * the columns; the first column is the text to find, kept lower-cased as the key; a column NAME
 * holds the name to use. E.g. "TEXT|NAME" then "chick|Gallus gallus".
 */
public class MapUtils {

    public static final String NAME_COLUMN = "NAME";

    /** Blank lines and lines with another number of fields than the header are skipped. */
    public static Map<String, Map<String, String>> arrayListToMap(List<String> lines) {
        Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
        String[] columns = null;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The delimiter is escaped because "|" is a regex metacharacter. The limit -1 keeps
            // trailing empty fields, so "a|" has two fields, not one.
            String[] fields = line.split("\\" + Constants.DELIM_COLS_IN_OBJ, -1);
            // The first non-blank line is taken as the header.
            if (columns == null) {
                columns = fields;
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = columns[i].trim().toUpperCase();
                }
                continue;
            }
            // Rows with an empty key are skipped as well.
            if (fields.length != columns.length || fields[0].trim().isEmpty()) {
                continue;
            }
            Map<String, String> values = new LinkedHashMap<String, String>();
            // Starting at 1 keeps the key column out of the value map.
            for (int i = 1; i < fields.length; i++) {
                values.put(columns[i], fields[i].trim());
            }
            // A repeated key replaces the earlier values but keeps the position of its first
            // occurrence in the LinkedHashMap.
            map.put(fields[0].trim().toLowerCase(), values);
        }
        return map;
    }
}
