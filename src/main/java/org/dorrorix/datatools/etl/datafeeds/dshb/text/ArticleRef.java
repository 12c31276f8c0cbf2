package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorrorix.datatools.etl.datafeeds.dshb.UnparsableStringException;

/**
 * One citation of a data sheet, e.g. "Lin JJ (1981) Monoclonal antibodies against actin. J Cell
 * Biol 90:1-10. PMID: 6166625": authors before the year, the title is the sentence after it, the
 * rest is the source; a PubMed id is read where given.
 */
public class ArticleRef extends SerializableText {

    /**
     * The type is also read by ArticleRefCollection for its type column.
     */
    static final String TYPE = "Journal Article";
    private static final String[] HEADERS = {"PUBMED ID", "YEAR", "JOURNAL ARTICLE NAME", "JOURNAL ARTICLE TYPE",
            "AUTHORS", "SOURCE"};
    /**
     * This strips a leading "[3]", "3." or "3)".
     */
    private static final Pattern MARKER = Pattern.compile("^(\\[\\d+\\]|\\d+[.)])\\s*");
    private static final Pattern PMID = Pattern.compile("(?i)\\b(?:PMID|PubMed(?: ID)?)\\s*:?\\s*(\\d+)");
    private static final Pattern YEAR_IN_BRACKETS = Pattern.compile("\\((\\d{4})[a-z]?\\)");
    private static final Pattern YEAR = Pattern.compile("\\b((?:19|20)\\d{2})[a-z]?\\b");

    private final String pubmedId;
    private final String year;
    private final String title;
    private final String authors;
    private final String source;

    ArticleRef(String citation) throws UnparsableStringException {
        String text = MARKER.matcher(TextUtils.clean(citation)).replaceFirst("");
        Matcher pmid = PMID.matcher(text);
        if (pmid.find()) {
            pubmedId = pmid.group(1);
            // The PubMed id is cut out before the year search, so its digits cannot be taken as
            // the year.
            text = (text.substring(0, pmid.start()) + text.substring(pmid.end())).trim();
        } else {
            pubmedId = "";
        }
        // A bracketed year wins. Otherwise the first 19xx or 20xx is used. A letter suffix, as in
        // "1981a", is matched but left out of the year.
        Matcher y = YEAR_IN_BRACKETS.matcher(text);
        if (!y.find()) {
            y = YEAR.matcher(text);
            if (!y.find()) {
                throw new UnparsableStringException("No year in citation: " + citation);
            }
        }
        year = y.group(1);
        // Authors are everything before the year match. With "(1981)" the opening bracket is part
        // of the match, so it stays out of the authors.
        authors = TextUtils.cleanValue(TextUtils.trimPunctuation(text.substring(0, y.start())));
        // This drops separators left after the year, such as the ") " in "(1981). Title".
        String rest = text.substring(y.end()).replaceFirst("^[\\s.,;:)\\]]+", "");
        int end = titleEnd(rest);
        title = TextUtils.cleanValue(TextUtils.trimPunctuation(rest.substring(0, end)));
        // A citation without a title is rejected like one without a year, and its caller skips it.
        if (title.isEmpty()) {
            throw new UnparsableStringException("No title in citation: " + citation);
        }
        source = TextUtils.cleanValue(TextUtils.trimPunctuation(rest.substring(end)));
    }

    // The title ends at ". ", "? " or "! " before a capital or a digit (so "E. coli" stays whole).
    private static int titleEnd(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '?' || c == '!') {
                // A period is excluded from the title, while "?" and "!" are kept. Example: "Is
                // actin needed? J Cell Biol" ends after the "?".
                if (i + 1 == text.length()) {
                    return i + (c == '.' ? 0 : 1);
                }
                if (text.charAt(i + 1) == ' ' && i + 2 < text.length()
                        && (Character.isUpperCase(text.charAt(i + 2)) || Character.isDigit(text.charAt(i + 2)))) {
                    return i + (c == '.' ? 0 : 1);
                }
            }
        }
        // With no sentence break, the whole rest is the title and the source is empty.
        return text.length();
    }

    public String getTitle() {
        return title;
    }

    public String getYear() {
        return year;
    }

    public String getPubmedId() {
        return pubmedId;
    }

    @Override
    public String[] getHeaders() {
        // The array is cloned so that callers cannot alter the shared headers.
        return HEADERS.clone();
    }

    @Override
    public String[] getValues() {
        return new String[] {pubmedId, year, title, TYPE, authors, source};
    }

    /** The header line of the PDF processor's publications file, without a line end. */
    public static String getHeadersForFile() {
        return FILE_PREFIX_HEADERS + join(HEADERS);
    }
}
