/*
 * Runs the DSHB dump and PDF processors on the inputs DshbInputs writes, with Entrez requests sent
 * to a StubServer that answers from the gene table. setUp runs once: it writes the inputs, points
 * the stub at genes.txt, starts the stub and points the Entrez base URL at it. Each processor run
 * gets its own output folder, and the tests read the pipe-separated output files back line by
 * line, with cells mapping a row onto the header line.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.DshbInputs;
import org.dorrorix.datatools.etl.datafeeds.dshb.FileUtils;
import org.dorrorix.datatools.etl.datafeeds.dshb.PDFInvalidResourceException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StubServer;

/** The dump and PDF processors on the inputs of DshbInputs, with NCBI answered by the stand-in. */
public class DshbCommandsTest {

    /**
     * A class-level folder, so the inputs written once in setUp serve every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static StubServer stub;
    private static File in;

    @BeforeClass
    public static void setUp() throws IOException {
        in = tmp.newFolder("in");
        DshbInputs.write(in);
        System.setProperty("stub.genes", new File(in, "genes.txt").getPath());
        stub = new StubServer(0, null).start();
        System.setProperty("ncbi.eutils.url", stub.getBaseUrl() + "/entrez/eutils/");
    }

    @AfterClass
    public static void tearDown() {
        stub.stop();
    }

    /**
     * A fresh output folder for each run keeps one processor's files from being read as another's.
     */
    private static File run(DSHBAbstractCommand command) throws IOException {
        File out = tmp.newFolder();
        command.setupAndProcess(new String[] {"-dshb", new File(in, "dump.xlsx").getPath(), "-dshbcol",
                new File(in, "collections.xlsx").getPath(), "-inputdir", in.getPath(), "-outputdir", out.getPath()});
        return out;
    }

    private static List<String> lines(File dir, String name) throws IOException {
        return Files.readAllLines(new File(dir, name).toPath());
    }

    /**
     * The limit -1 keeps trailing empty fields, so a row ending in '|' still has a value for every
     * header; a row with fewer fields than the header line throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> cells(List<String> lines, int row) {
        String[] headers = lines.get(0).split("\\|", -1);
        String[] values = lines.get(row).split("\\|", -1);
        Map<String, String> cells = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++) {
            cells.put(headers[i], values[i]);
        }
        return cells;
    }

    @Test
    public void dumpProcessorWritesTheSixFiles() throws IOException {
        File out = run(new DSHBDumpProcessor());
        List<String> antibodies = lines(out, "output-antibodies.txt");
        // The header line plus the three antibodies.
        assertEquals(4, antibodies.size());
        Map<String, String> ds101 = cells(antibodies, 1);
        // The registry number comes from dshbToAbr.txt, and the gene id and symbol from genes.txt.
        assertEquals("http://antibodyregistry.org/AB_100001", ds101.get("ANTIBODY REGISTRY ID"));
        assertEquals("http://www.ncbi.nlm.nih.gov/gene/396526", ds101.get("IMMUNOGENIC MATERIAL ENTREZ GENE ID"));
        assertEquals("ACTB", ds101.get("IMMUNOGENIC MATERIAL ENTREZ GENE SYMBOL"));
        // The contributor "Lin, J.J.-C." comes out as given names then surname.
        assertEquals("J.J.-C. Lin", ds101.get("DEVELOPED BY (PERSON)"));
        // "Yes" in the dump counts as immunoblotting, so the text's immunoblot stays
        assertEquals("immunoblot;ELISA;immunofluorescence", ds101.get("RELATED TECHNIQUE (TECHNIQUE)"));
        assertEquals("Target subcellular localization: Cytoskeleton;Binds smooth muscle actin.",
                ds101.get("RESOURCE DESCRIPTION"));
        assertEquals("Monoclonal antibodies against actin decorate the filaments of cultured cells;"
                + "Actin in E. coli extracts?", ds101.get("RELATED PUBLICATION OR DOCUMENTATION"));
        Map<String, String> ds102 = cells(antibodies, 2);
        assertEquals("Whole organism or virus target", ds102.get("ANTIBODY TARGET(S) TYPE"));
        // DS-102's immunoblotting is "no", so no technique is listed.
        assertEquals("", ds102.get("RELATED TECHNIQUE (TECHNIQUE)"));
        // found on the second search, without the hyphen
        assertEquals("pax6a", cells(antibodies, 3).get("IMMUNOGENIC MATERIAL ENTREZ GENE SYMBOL"));
        assertEquals("immunoblot", cells(antibodies, 3).get("RELATED TECHNIQUE (TECHNIQUE)"));

        List<String> hybridomas = lines(out, "output-hybridomas.txt");
        // The header line plus two hybridomas; DS-102 is not among them.
        assertEquals(3, hybridomas.size());
        assertEquals("Mouse anti-Actin hybridoma (DS-101)|Hybridoma cell line|Muscular Dystrophies|"
                + "Developmental Studies Hybridoma Bank|Center|", hybridomas.get(1));
        // Row 2 comes from DS-103, whose collection "NCI- Cancer Targets" gives the disease
        // "Cancer".
        assertEquals("Cancer", cells(hybridomas, 2).get("RELATED DISEASE"));
        assertEquals("J.J.-C. Lin|J.J.-C.|Lin|University of Iowa, Department of Biology, Iowa City, IA 52242|",
                lines(out, "output-people.txt").get(1));
        assertEquals("University of Iowa|Organization|j.j.-c. lin|", lines(out, "output-orgs.txt").get(1));
        List<String> pubs = lines(out, "output-pubs.txt");
        assertEquals("1000001|1981|Monoclonal antibodies against actin decorate the filaments of cultured cells|"
                + "Journal Article|", pubs.get(1));
        // The second publication has no PMID in the data sheet, so its first field is empty.
        assertEquals("|1984|Actin in E. coli extracts?|Journal Article|", pubs.get(2));
        List<String> manual = lines(out, "output-for-manual-curation.txt");
        // The header line plus two antibodies sent to manual curation, DS-102 first.
        assertEquals(3, manual.size());
        assertEquals("Mouse anti-Chicken|DS-102|Klymkowsky, M.|Ref 1990|http://dshb.example/DS-102.html|", manual.get(1));
    }

    @Test
    public void pdfProcessorWritesAntibodiesAndPubs() throws IOException {
        File out = run(new DSHBPDFProcessor());
        List<String> antibodies = lines(out, "output-antibodies.txt");
        // The header line plus DS-101 alone, the only antibody whose data sheet link is a local
        // PDF.
        assertEquals(2, antibodies.size());
        Map<String, String> ds101 = cells(antibodies, 1);
        assertEquals("DS-101", ds101.get("ANTIBODY NAME"));
        assertEquals("Actin from chicken gizzard", ds101.get("IMMUNOGENIC MATERIAL"));
        assertEquals("Gallus gallus", ds101.get("IMMUNOGENIC MATERIAL SOURCE ORGANISM OR VIRUS"));
        assertEquals("J.J.-C. Lin", ds101.get("DEVELOPED BY (PERSON)"));
        List<String> pubs = lines(out, "output-pubs.txt");
        // The header line plus the two publications in the data sheet.
        assertEquals(3, pubs.size());
        assertTrue(pubs.get(2), pubs.get(2).endsWith("|DS-101||1984|Actin in E. coli extracts?|Journal Article|"
                + "Smith A, Lin JJ|J Cell Biol 99:1-8"));
    }

    @Test
    public void failedDownloadLeavesNoFileToReuse() throws Exception {
        // Both downloads below use this one target path.
        File pdf = new File(tmp.newFolder(), "0.pdf");
        try {
            // The source file does not exist, so the download fails and must leave no partial file
            // at the target.
            new FileUtils().processPDF(new File(in, "missing.pdf").toURI().toString(), pdf.getPath());
        } catch (PDFInvalidResourceException e) {
            assertFalse(pdf.exists());
        }
        // the next run downloads the data sheet once it is there
        assertTrue(new FileUtils().processPDF(new File(in, "DS-101.pdf").toURI().toString(), pdf.getPath())
                .contains("ACKNOWLEDGMENTS STATEMENT"));
    }
}
