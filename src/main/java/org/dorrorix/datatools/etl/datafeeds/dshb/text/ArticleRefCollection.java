/*
 * Splits a publications section into citation strings and parses each one into an ArticleRef. The
 * constructor does all the work in two passes: the first decides whether the section is numbered,
 * and the second groups lines by that rule. The results feed the title and type columns.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.datafeeds.dshb.UnparsableStringException;

/**
 * The citations of a data sheet's publications section. Numbered entries ("1." or "[1]") may run
 * over several lines; without numbers a line continues the previous citation until that one ends
 * with "." or a digit. Citations that do not parse are skipped.
 */
public class ArticleRefCollection extends SerializableText {

    private static final Log logger = LogFactory.getLog(ArticleRefCollection.class);
    /**
     * A marker must be followed by whitespace, so "1.5 mg" does not count as numbered.
     */
    private static final Pattern NUMBERED = Pattern.compile("^(\\[\\d+\\]|\\d+[.)])\\s.*");
    private final List<ArticleRef> refs = new ArrayList<ArticleRef>();

    public ArticleRefCollection(String publicationsSection) {
        List<String> lines = TextUtils.lines(publicationsSection);
        boolean numbered = false;
        for (String line : lines) {
            // A single numbered line anywhere in the section switches the whole section to
            // numbered grouping.
            numbered |= NUMBERED.matcher(line).matches();
        }
        List<String> citations = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (String line : lines) {
            // Unnumbered example: after "Lin JJ (1981) Monoclonal antibodies" the line "against
            // actin." continues it, because the buffer ends in neither "." nor a digit; the next
            // line then starts a new citation.
            boolean starts = numbered ? NUMBERED.matcher(line).matches()
                    : current.length() == 0 || current.toString().matches(".*[.\\d]$");
            // The finished citation is flushed before the starting line is added; in numbered mode
            // any lines before the first number still form a citation of their own.
            if (starts && current.length() > 0) {
                citations.add(current.toString());
                current.setLength(0);
            }
            // Continuation lines are joined with a single space.
            current.append(current.length() > 0 ? " " : "").append(line);
        }
        // Without this final flush, the last citation would be lost.
        if (current.length() > 0) {
            citations.add(current.toString());
        }
        for (String citation : citations) {
            try {
                // A citation with no year or no title is logged and skipped, so the refs list can
                // be shorter than the number of citations.
                refs.add(new ArticleRef(citation));
            } catch (UnparsableStringException e) {
                logger.warn("Skipping citation: " + e.getMessage());
            }
        }
    }

    public List<ArticleRef> getRefs() {
        return refs;
    }

    @Override
    public String[] getHeaders() {
        return new String[] {"RELATED PUBLICATION OR DOCUMENTATION", "RELATED PUBLICATION OR DOCUMENTATION TYPE"};
    }

    @Override
    public String[] getValues() {
        String[] titles = new String[refs.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = refs.get(i).getTitle();
        }
        // The type cell is only filled when at least one citation parsed.
        return new String[] {TextUtils.assembleColumn(titles), refs.isEmpty() ? "" : ArticleRef.TYPE};
    }
}
