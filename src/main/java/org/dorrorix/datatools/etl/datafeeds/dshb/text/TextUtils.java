package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.dorrorix.datatools.etl.datafeeds.dshb.Constants;
import org.dorrorix.datatools.etl.datafeeds.dshb.DSHBDumpConstants;

/**
 * Helpers for turning data-sheet text into cell values: a value holds no line break and no "|",
 * and several values in one cell are joined by ";".
 */
public class TextUtils {

    /** Joins the non-empty values with ";", each cleaned. */
    public static String assembleColumn(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            String v = clean(value);
            if (v.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                // Values are joined with DELIM_VALS_IN_COL, so a ";" inside a value reads as two
                // values unless cleanValue was used.
                sb.append(Constants.DELIM_VALS_IN_COL);
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /** Collapses whitespace and takes out the column delimiter; null gives "". */
    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        // The delimiter is replaced before whitespace is collapsed, so "a | b" gives "a b".
        return text.replace(Constants.DELIM_COLS_IN_OBJ, " ").replaceAll("\\s+", " ").trim();
    }

    /** A single value: cleaned, and a ";" inside it becomes "," so it is not read as two values. */
    public static String cleanValue(String text) {
        return clean(text).replace(Constants.DELIM_VALS_IN_COL, ",");
    }

    /** Strips punctuation and whitespace from both ends. */
    public static String trimPunctuation(String text) {
        String t = clean(text);
        boolean changed = true;
        // Passes repeat until neither end changes, so stacked punctuation at the ends is removed.
        // Text made only of punctuation becomes "", which ends the loop.
        while (changed && !t.isEmpty()) {
            changed = false;
            for (String p : Constants.PUNCTUATION_CHARS) {
                if (t.startsWith(p)) {
                    t = t.substring(p.length()).trim();
                    changed = true;
                }
                if (t.endsWith(p)) {
                    t = t.substring(0, t.length() - p.length()).trim();
                    changed = true;
                }
            }
        }
        return t;
    }

    /** Removes brackets of every kind. */
    public static String stripGrouping(String text) {
        String t = clean(text);
        for (String g : Constants.GROUPING_CHARS) {
            t = t.replace(g, "");
        }
        return t.trim();
    }

    /** Empty, or one of the DSHB placeholders for no value ("n/a", …), ignoring case. */
    public static boolean isNullValue(String text) {
        String t = clean(text).toLowerCase();
        for (String n : DSHBDumpConstants.NULL_VALUES) {
            if (n.equals(t)) {
                return true;
            }
        }
        // The text is lower-cased before comparing, so only lower-case entries in NULL_VALUES can
        // match.
        return t.isEmpty();
    }

    /** The non-blank lines of a text, trimmed. */
    public static List<String> lines(String text) {
        List<String> lines = new ArrayList<String>();
        if (text != null) {
            // Accepts CRLF, LF and lone CR line ends.
            for (String line : text.split("\\r?\\n|\\r")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /** Whether the text holds the phrase as whole words, ignoring case. */
    public static boolean containsPhrase(String text, String phrase) {
        if (text == null || phrase == null || phrase.trim().isEmpty()) {
            return false;
        }
        // Lookarounds are used instead of \b so that phrases starting or ending in non-word
        // characters still match. For example, "chick" is not found in "chicken".
        return Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(phrase.trim()) + "(?!\\w)").matcher(text).find();
    }

    /**
     * The names (column "NAME" of a text map, else the key) of all map entries whose key occurs in
     * the text.
     */
    public static List<String> findMapped(String text, Map<String, Map<String, String>> map) {
        List<String> found = new ArrayList<String>();
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            // Every key is tested against the text. Results follow map order, and matching ignores
            // case.
            if (containsPhrase(text, entry.getKey())) {
                String name = entry.getValue().get(MapUtils.NAME_COLUMN);
                name = name == null || name.isEmpty() ? entry.getKey() : name;
                // When several keys map to the same name, that name is listed once.
                if (!found.contains(name)) {
                    found.add(name);
                }
            }
        }
        return found;
    }
}
