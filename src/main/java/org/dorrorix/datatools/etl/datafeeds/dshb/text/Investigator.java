/*
 * Parses a developer's raw name into first and last name and gathers an address and affiliations
 * from the lines under it. The constructor strips titles and degrees, splits on commas, and then
 * chooses among three name layouts. Affiliations come from TextUtils.findMapped first and fall
 * back to a keyword match on the address parts.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.UnparsableStringException;

/**
 * A developer named on a data sheet, with the address lines under the name. "Lin, J.J.-C.",
 * "Lin J.J.-C." and "J.J.-C. Lin" all give first name "J.J.-C.", last name "Lin" and person name "J.J.-C. Lin".
 * Affiliations are the institutions of the map found in the address, else the first address part
 * that names an institution.
 */
public class Investigator extends SerializableText {

    private static final String[] HEADERS = {"PERSON NAME", "FIRST NAME", "LAST NAME", "MAILING ADDRESS", "AFFILIATION"};
    /**
     * A comma part is dropped only when the whole part is a degree, such as "PhD" or "M.D.".
     */
    private static final String DEGREES = "(?i)(ph\\.?\\s?d|m\\.?\\s?d|d\\.?v\\.?m|d\\.?sc|m\\.?sc)\\.?";
    static final String INSTITUTION_WORDS =
            "(?i).*\\b(universit\\w*|institut\\w*|college|hospital|school|cent(er|re)|laborator\\w*|foundation)\\b.*";

    private final String firstName;
    private final String lastName;
    private final String address;
    private final List<String> affiliations = new ArrayList<String>();

    Investigator(String rawName, List<String> addressLines, Map<String, Map<String, String>> institutionMap)
            throws UnparsableStringException {
        List<String> parts = new ArrayList<String>();
        // A leading "Dr", "Prof" or "Professor", with or without a dot, is removed before the
        // split on commas.
        for (String part : TextUtils.clean(rawName).replaceFirst("(?i)^(dr|prof|professor)\\.?\\s+", "").split(",")) {
            if (!part.trim().isEmpty() && !part.trim().matches(DEGREES)) {
                parts.add(part.trim());
            }
        }
        // At least one letter is required, so input of only degrees or punctuation throws.
        if (parts.isEmpty() || !String.join(" ", parts).matches(".*\\p{L}.*")) {
            throw new UnparsableStringException("No name in: " + rawName);
        }
        // Comma form: "Lin, J.J.-C." gives last name "Lin" and first name "J.J.-C."; further parts
        // are joined with spaces into the first name.
        if (parts.size() > 1) {
            lastName = parts.get(0);
            firstName = String.join(" ", parts.subList(1, parts.size()));
        } else {
            String name = parts.get(0);
            int space = name.lastIndexOf(' ');
            // For "Lin J.J.-C." the last token matches the initials pattern, letter by letter J,
            // ".J", ".-C", ".".
            if (space > 0 && name.substring(space + 1).matches("[A-Z](\\.?-?[A-Z])*\\.?")) {
                // "Kawakami A": last name, then initials
                lastName = name.substring(0, space);
                firstName = name.substring(space + 1);
            } else {
                // For "J.J.-C. Lin" the last token "Lin" is not initials, so it becomes the last
                // name; a single word gives an empty first name because space is -1.
                lastName = name.substring(space + 1);
                firstName = space < 0 ? "" : name.substring(0, space);
            }
        }
        address = TextUtils.cleanValue(String.join(", ", addressLines));
        // Institutions from the map come first; the keyword fallback only runs when none is found.
        affiliations.addAll(TextUtils.findMapped(address, institutionMap));
        if (affiliations.isEmpty()) {
            for (String part : address.split(",")) {
                // Only the first address part that names an institution is taken.
                if (part.matches(INSTITUTION_WORDS)) {
                    affiliations.add(part.trim());
                    break;
                }
            }
        }
    }

    public String getName() {
        // The person name is the first name followed by the last name, whichever layout the raw
        // name had.
        return TextUtils.cleanValue(firstName + " " + lastName);
    }

    public List<String> getAffiliations() {
        return affiliations;
    }

    @Override
    public String[] getHeaders() {
        return HEADERS.clone();
    }

    @Override
    public String[] getValues() {
        return new String[] {getName(), TextUtils.cleanValue(firstName), TextUtils.cleanValue(lastName), address,
                TextUtils.assembleColumn(affiliations.toArray(new String[affiliations.size()]))};
    }
}
