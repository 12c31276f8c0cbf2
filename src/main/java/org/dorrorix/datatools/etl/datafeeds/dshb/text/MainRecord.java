package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.dorrorix.datatools.etl.datafeeds.dshb.Constants;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;

/**
 * The text of one data sheet, cut into sections by their heading lines, with the antigen, its
 * source organisms (from the organism text map), the investigators and the publications.
 */
public class MainRecord extends SerializableText {

    /** Sections of a data sheet and the heading lines that open them. */
    public enum Section {
        Antigen("ANTIGEN"),
        Investigator("INVESTIGATOR", "INVESTIGATORS"),
        Publications("PUBLICATIONS", "REFERENCES");

        private final List<String> headings;

        Section(String... headings) {
            this.headings = Arrays.asList(headings);
        }
    }

    /** The heading the processors keep at the end of the text; it closes the last section. */
    static final String END_HEADING = "ACKNOWLEDGMENTS STATEMENT";

    /** Antigen's columns, the organisms, then those of the investigators and the publications. */
    private static final String[] HEADERS = {"IMMUNOGENIC MATERIAL", "RELATED TECHNIQUE (TECHNIQUE)",
            "IMMUNOGENIC MATERIAL SOURCE ORGANISM OR VIRUS", "DEVELOPED BY (PERSON)",
            "RELATED PUBLICATION OR DOCUMENTATION", "RELATED PUBLICATION OR DOCUMENTATION TYPE"};

    private final Antigen antigen;
    private final List<String> organisms;
    private final InvestigatorCollection investigators;
    private final ArticleRefCollection articleRefs;

    public MainRecord(MapGroup mapGroup, String pdfText) {
        // Each section is cut from the whole text on its own, so the sections may appear in any
        // order.
        String antigenSection = getSection(Section.Antigen, pdfText);
        antigen = new Antigen(antigenSection);
        // Organisms are looked up in the antigen section only.
        organisms = TextUtils.findMapped(antigenSection, mapGroup.getOrganismMapText());
        investigators = new InvestigatorCollection(mapGroup, getSection(Section.Investigator, pdfText));
        articleRefs = new ArticleRefCollection(getSection(Section.Publications, pdfText));
    }

    /**
     * The lines after the section's heading line up to the next heading; text on the heading line
     * after a ":" ("ANTIGEN: Actin") is its first line. "" when the section is absent.
     */
    public static String getSection(Section section, String rawPdf) {
        List<String> body = new ArrayList<String>();
        boolean inSection = false;
        for (String line : TextUtils.lines(rawPdf)) {
            String heading = heading(line);
            if (heading != null) {
                // Any known heading ends the section, including END_HEADING and the section's own
                // headings. So only the first occurrence of a section is read.
                if (inSection) {
                    break;
                }
                // While outside the section, the headings of other sections are passed over.
                if (section.headings.contains(heading)) {
                    inSection = true;
                    // For example, "ANTIGEN: Actin" gives "Actin", and "ANTIGEN" alone adds no
                    // line.
                    String rest = line.substring(heading.length()).replaceFirst("^\\s*:", "").trim();
                    if (!rest.isEmpty()) {
                        body.add(rest);
                    }
                }
            } else if (inSection) {
                body.add(line);
            }
        }
        // Lines are already trimmed and non-blank, because TextUtils.lines drops blank lines.
        return String.join(Constants.CRLF, body);
    }

    // The heading (upper case) a line is or starts with followed by ":", else null
    private static String heading(String line) {
        // The heading list is rebuilt on every call, in enum order with END_HEADING last.
        String upper = line.toUpperCase();
        List<String> all = new ArrayList<String>();
        for (Section s : Section.values()) {
            all.addAll(s.headings);
        }
        all.add(END_HEADING);
        for (String h : all) {
            // A heading must be the whole line or be followed by ":" with optional spaces, so
            // "ANTIGENS" or "ANTIGEN DETECTION" are not headings. Pattern.quote keeps the heading
            // text literal.
            if (upper.equals(h) || upper.equals(h + ":") || upper.matches(Pattern.quote(h) + "\\s*:.*")) {
                return h;
            }
        }
        return null;
    }

    public ArticleRefCollection getArticleRefCollection() {
        return articleRefs;
    }

    public InvestigatorCollection getInvestigatorCollection() {
        return investigators;
    }

    public Antigen getAntigen() {
        return antigen;
    }

    @Override
    public String[] getHeaders() {
        // A copy is returned so callers cannot change the shared array.
        return HEADERS.clone();
    }

    @Override
    public String[] getValues() {
        // The values must line up with HEADERS: antigen's columns, one organism column, the
        // investigators' column, then the publications' columns.
        List<String> values = new ArrayList<String>(Arrays.asList(antigen.getValues()));
        values.add(TextUtils.assembleColumn(organisms.toArray(new String[organisms.size()])));
        values.addAll(Arrays.asList(investigators.getValues()));
        values.addAll(Arrays.asList(articleRefs.getValues()));
        return values.toArray(new String[values.size()]);
    }

    /** The header line of the PDF processor's antibody file, without a line end. */
    public static String getHeadersForFile() {
        // FILE_PREFIX_HEADERS already ends with the delimiter.
        return FILE_PREFIX_HEADERS + join(HEADERS);
    }
}
