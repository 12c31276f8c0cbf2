/*
 * Reads the antigen name from the first line of a data sheet's antigen section and the techniques
 * named anywhere in the section, then gives them as two output columns. All the work happens in
 * the constructor, and the getters only format what it stored.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The antigen section of a data sheet: its first sentence names the antigen; the techniques the
 * antibody works in are found by name anywhere in it, immunoblot first.
 */
public class Antigen extends SerializableText {

    /**
     * The LinkedHashMap keeps insertion order, so the techniques come out in this order, with
     * immunoblot always first.
     */
    private static final Map<String, Pattern> TECHNIQUES = new LinkedHashMap<String, Pattern>();
    static {
        TECHNIQUES.put("immunoblot", Pattern.compile("(?i)\\b(immunoblot\\w*|western\\b)"));
        // Unlike the others, ELISA has no (?i) flag, so only the upper-case word matches.
        TECHNIQUES.put("ELISA", Pattern.compile("\\bELISA\\b"));
        TECHNIQUES.put("immunohistochemistry", Pattern.compile("(?i)\\bimmunohistochem\\w*|\\bIHC\\b"));
        TECHNIQUES.put("immunofluorescence", Pattern.compile("(?i)\\bimmunofluorescen\\w*|\\bIF\\b"));
        TECHNIQUES.put("immunoprecipitation", Pattern.compile("(?i)\\bimmunoprecipitat\\w*|\\bIP\\b"));
        TECHNIQUES.put("flow cytometry", Pattern.compile("(?i)\\bflow cytometry\\b|\\bFACS\\b"));
    }

    private final String name;
    private final List<String> techniques = new ArrayList<String>();

    public Antigen(String antigenSection) {
        List<String> lines = TextUtils.lines(antigenSection);
        // An empty section yields an empty first line and so an empty name rather than an
        // exception.
        String first = lines.isEmpty() ? "" : lines.get(0);
        // The name is the first line up to its first ". " or "Application(s):"; for example
        // "Chicken actin. Reacts with..." gives "Chicken actin".
        name = TextUtils.cleanValue(TextUtils.trimPunctuation(first.split("\\. |(?i)applications?:")[0]));
        for (Map.Entry<String, Pattern> technique : TECHNIQUES.entrySet()) {
            // find() searches the whole section, not only the first line, and each technique is
            // added at most once however often it occurs.
            if (technique.getValue().matcher(antigenSection).find()) {
                techniques.add(technique.getKey());
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The techniques joined by ";", "" when none is named. */
    public String getTechnique() {
        // The techniques are joined into one cell, in the order of TECHNIQUES.
        return TextUtils.assembleColumn(techniques.toArray(new String[techniques.size()]));
    }

    @Override
    public String[] getHeaders() {
        return new String[] {"IMMUNOGENIC MATERIAL", "RELATED TECHNIQUE (TECHNIQUE)"};
    }

    @Override
    public String[] getValues() {
        return new String[] {name, getTechnique()};
    }
}
