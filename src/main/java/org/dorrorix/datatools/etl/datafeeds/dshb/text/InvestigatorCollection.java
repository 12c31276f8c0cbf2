package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.dorrorix.datatools.etl.datafeeds.dshb.UnparsableStringException;

/**
 * The investigator section of a data sheet: name lines, each followed by address lines. An
 * address line holds a digit, an institution word, "Department" or an institution of the map; a line that
 * starts with a name and goes on with the address ("Lin, J.J.-C., University of Iowa, …") is split
 * there. Several names on one line ("A and B", "A; B") share the address below them.
 */
public class InvestigatorCollection extends SerializableText {

    /**
     * Investigators that Investigator rejects are logged here as warnings and left out of the
     * result.
     */
    private static final Log logger = LogFactory.getLog(InvestigatorCollection.class);
    private final List<Investigator> investigators = new ArrayList<Investigator>();
    private final Map<String, Map<String, String>> institutionMap;

    public InvestigatorCollection(MapGroup mapGroup, String investigatorSection) {
        institutionMap = mapGroup.getInstitutionMap();
        List<String> names = new ArrayList<String>();
        List<String> address = new ArrayList<String>();
        for (String line : TextUtils.lines(investigatorSection)) {
            // A name line that follows an address closes the group above it. Consecutive name
            // lines with no address between them accumulate and share the next address.
            if (!isAddress(line)) {
                if (!address.isEmpty()) {
                    add(names, address);
                }
                names.add(line);
                continue;
            }
            if (names.isEmpty()) {
                // name and address on one line: the name is the parts before the first address part
                String[] parts = line.split(",");
                int i = 0;
                // Parts are tested untrimmed. If no single part counts as an address, i reaches
                // parts.length: the whole line becomes the name and an empty address line is
                // added.
                while (i < parts.length && !isAddress(parts[i])) {
                    i++;
                }
                names.add(String.join(",", java.util.Arrays.copyOfRange(parts, 0, i)));
                line = String.join(",", java.util.Arrays.copyOfRange(parts, i, parts.length));
            }
            address.add(line.trim());
        }
        // The last group is flushed here. For an empty section both lists are empty and nothing is
        // added.
        add(names, address);
    }

    private boolean isAddress(String text) {
        return text.matches(".*\\d.*") || text.matches(Investigator.INSTITUTION_WORDS) || text.matches("(?i).*\\bdep(artmen)?t\\b.*")
                || !TextUtils.findMapped(text, institutionMap).isEmpty();
    }

    private void add(List<String> names, List<String> address) {
        for (String line : names) {
            // The separators are ";", " and " or " & " with the spaces included. For example, "A
            // and B" gives "A" and "B", both with the same address lines.
            for (String name : line.split(";| and | & ")) {
                try {
                    investigators.add(new Investigator(name, address, institutionMap));
                } catch (UnparsableStringException e) {
                    logger.warn("Skipping investigator: " + e.getMessage());
                }
            }
        }
        // Both lists are emptied in place because the constructor goes on filling them for the
        // next group.
        names.clear();
        address.clear();
    }

    public List<Investigator> getInvestigators() {
        return investigators;
    }

    @Override
    public String[] getHeaders() {
        return new String[] {"DEVELOPED BY (PERSON)"};
    }

    @Override
    public String[] getValues() {
        String[] names = new String[investigators.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = investigators.get(i).getName();
        }
        // Names are cleaned and joined with ";", and empty names are dropped.
        return new String[] {TextUtils.assembleColumn(names)};
    }
}
