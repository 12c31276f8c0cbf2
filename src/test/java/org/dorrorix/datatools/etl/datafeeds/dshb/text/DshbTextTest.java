/*
 * Checks the text-side parsers of data sheets: cutting sections out by heading, parsing citations,
 * splitting investigators, detecting techniques and reading the pipe-separated map files. Setup
 * matches the structured tests: DshbInputs writes the inputs into a class-wide temporary folder
 * once, and one MapGroup built from them serves the tests that need institution and organism
 * lookups.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.DshbInputs;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The parsing rules of data-sheet text. */
public class DshbTextTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static MapGroup maps;

    @BeforeClass
    public static void setUp() throws IOException {
        File in = tmp.getRoot();
        DshbInputs.write(in);
        String d = in.getPath() + File.separator;
        maps = new MapGroup(d + "InstitutionsMapText.txt", d + "OrganismsMapText.txt", d + "OrganismsMapStructured.txt",
                d + "ImmunoblotMapStructured.txt", d + "dshbToAbr.txt", d + "collections.xlsx");
    }

    @Test
    public void sectionsRunFromHeadingToNextHeading() {
        String text = String.join("\n", DshbInputs.DATASHEET);
        // The section comes back with platform line separators, so they are turned into newlines
        // before comparing.
        assertEquals("Lin, J.J.-C.\nUniversity of Iowa, Department of Biology\nIowa City, IA 52242",
                MainRecord.getSection(MainRecord.Section.Investigator, text).replace(System.lineSeparator(), "\n"));
        // the last section ends at the acknowledgments heading
        assertTrue(MainRecord.getSection(MainRecord.Section.Publications, text).endsWith("J Cell Biol 99:1-8."));
        // A heading may carry its value after a colon on the same line, and the section stops at
        // the next heading.
        assertEquals("Actin", MainRecord.getSection(MainRecord.Section.Antigen, "Antigen: Actin\nInvestigators\nX"));
        // A heading that is absent gives an empty string, not null.
        assertEquals("", MainRecord.getSection(MainRecord.Section.Publications, "ANTIGEN\nActin"));
    }

    @Test
    public void citationsGiveYearTitleAndPubmedId() {
        // The second numbered citation has no year in parentheses and is dropped, leaving one ref.
        List<ArticleRef> refs = new ArticleRefCollection("[1] Doe J, Roe R (2003a) A Pax6 enhancer\n"
                + "in zebrafish; a study. Dev Biol 12:3-9. PubMed ID 123\n[2] No year here. J 1:2\n").getRefs();
        assertEquals(1, refs.size());
        // Order is PubMed id, year with its letter suffix removed (2003a gives 2003), title with
        // the line break joined by a space, the semicolon turned into a comma and the final period
        // dropped, type, authors, then the source without its final period.
        assertArrayEquals(new String[] {"123", "2003", "A Pax6 enhancer in zebrafish, a study", "Journal Article",
                "Doe J, Roe R", "Dev Biol 12:3-9"}, refs.get(0).getValues());
        // unnumbered: a line that does not end a citation runs on into the next one
        ArticleRefCollection plain = new ArticleRefCollection("Lin JJ. 1981. Actin of E. coli?\nNature 1:2.\n"
                + "Roe R (1999) Second. Cell 5:6. PMID: 77");
        assertEquals(Arrays.asList("Actin of E. coli?", "Second"),
                Arrays.asList(plain.getRefs().get(0).getTitle(), plain.getRefs().get(1).getTitle()));
        // Both the "PubMed ID 123" and "PMID: 77" forms yield the bare number.
        assertEquals("77", plain.getRefs().get(1).getPubmedId());
        // Collection values join all titles with semicolons and give the publication type once.
        assertArrayEquals(new String[] {"Actin of E. coli?;Second", "Journal Article"}, plain.getValues());
        // Empty text still yields two empty strings, not an empty array.
        assertArrayEquals(new String[] {"", ""}, new ArticleRefCollection("").getValues());
    }

    @Test
    public void investigatorsGiveNamesAddressesAndAffiliations() {
        // The part before the first comma is the last name and the next part the initials; the
        // rest is the address, and its short institution form is mapped through the institutions
        // map to the full affiliation name.
        InvestigatorCollection one = new InvestigatorCollection(maps, "Lin, J.J.-C., uiowa, Iowa City, IA 52242");
        Investigator lin = one.getInvestigators().get(0);
        // Order is display name, first names, last name, address, affiliation.
        assertArrayEquals(new String[] {"J.J.-C. Lin", "J.J.-C.", "Lin", "uiowa, Iowa City, IA 52242",
                "University of Iowa"}, lin.getValues());
        // Several people: the Dr. and PhD titles are dropped, "and" splits two names on one line,
        // a "surname, initial" name is turned round, and a "surname initial" line starts a third
        // person; the lines after a name are that person's address.
        InvestigatorCollection many = new InvestigatorCollection(maps, "Dr. Jane Doe, PhD and Roe, R.\n"
                + "Dept. of Biology\nStowers Institute, Kansas City\nKawakami A\nTokyo 113\n");
        // Collection values put every display name into one semicolon-joined field.
        assertArrayEquals(new String[] {"Jane Doe;R. Roe;A Kawakami"}, many.getValues());
        assertEquals(Arrays.asList("Stowers Institute"), many.getInvestigators().get(1).getAffiliations());
        // The first person's address is all their following lines joined by comma and space.
        assertEquals("Dept. of Biology, Stowers Institute, Kansas City", many.getInvestigators().get(0).getValues()[3]);
        // The third person's lines match no known institution, so the list is empty rather than
        // null.
        assertTrue(many.getInvestigators().get(2).getAffiliations().isEmpty());
    }

    @Test
    public void techniquesAreFoundImmunoblotFirst() {
        // Abbreviations and phrases such as IHC and Western blots map to technique names, and
        // immunoblot comes first whatever the order in the text.
        assertEquals("immunoblot;immunohistochemistry", new Antigen("Pax6. Works in IHC and Western blots").getTechnique());
        Antigen antigen = new Antigen("Actin. Applications: ELISA");
        // The antigen name is the text before the first period, and the technique is found in the
        // rest.
        assertArrayEquals(new String[] {"Actin", "ELISA"}, antigen.getValues());
        assertEquals("", new Antigen("").getTechnique());
        // In a whole record the leading organism word of the antigen resolves through the
        // organisms map to the species name and IF becomes immunofluorescence; the publication
        // adds its title T and its type.
        MainRecord record = new MainRecord(maps, "ANTIGEN\nZebrafish Pax6. IF\nPUBLICATIONS\nA (2001) T. J 1:2.");
        assertArrayEquals(new String[] {"Zebrafish Pax6", "immunofluorescence", "Danio rerio", "", "T", "Journal Article"},
                record.getValues());
    }

    @Test
    public void textMapsHaveAHeaderLineAndSkipMalformedLines() {
        // The first line is the header naming the fields; the blank line, the line without pipes
        // and the line with too few fields are skipped, so one entry remains.
        Map<String, Map<String, String>> map = MapUtils.arrayListToMap(Arrays.asList("TEXT|NAME|TYPE", "",
                "Univ. of Iowa|University of Iowa|Organization", "bad line", "x|y"));
        assertEquals(1, map.size());
        // Keys are the first field lower-cased, and each entry maps header names to that line's
        // fields.
        assertEquals("University of Iowa", map.get("univ. of iowa").get("NAME"));
        // An empty list gives an empty map.
        assertTrue(MapUtils.arrayListToMap(Arrays.<String>asList()).isEmpty());
    }
}
