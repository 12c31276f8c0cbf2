/*
 * Runs Cores3BatchRDFGenerator on the cores3 folder from ConversionInputs three times: with
 * N-Triples, with the default format and with an unsupported one. It checks that every run yields
 * the same graph. It then follows the lab tab's row into the lab and its linked resources, and the
 * instrument tab's rows into instruments that point back at that lab and share its creator.
 */
package org.dorrorix.datatools.interim.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.File;
import java.util.List;

import org.dorrorix.datatools.ConversionInputs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Cores3BatchRDFGeneratorTest {

    private static final String OBO = "http://purl.obolibrary.org/obo/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsLabAndInstrumentTabsInEachFormat() throws Exception {
        File dir = tmp.getRoot();
        ConversionInputs.write(dir);
        String in = dir + "/cores3", out = dir + "/out";

        // The N-TRIPLE run writes cores3.nt and the run without a format writes cores3.rdf to the
        // same folder, so the two can be compared.
        Cores3BatchRDFGenerator.main(new String[] {in, out, "N-TRIPLE"});
        Cores3BatchRDFGenerator.main(new String[] {in, out});
        Cores3BatchRDFGenerator.main(new String[] {in, dir + "/other", "TURTLE"}); // unsupported: RDF/XML

        Model m = ConversionInputs.read(new File(out, "cores3.nt"));
        // isIsomorphicWith compares graphs up to blank-node naming, so the two outputs need only
        // match in structure.
        assertTrue(m.isIsomorphicWith(ConversionInputs.read(new File(out, "cores3.rdf"))));
        // The other folder must hold only cores3.rdf: no separate file is written for the
        // unsupported format.
        assertEquals("cores3.rdf", String.join(",", new File(dir, "other").list()));
        assertTrue(m.isIsomorphicWith(ConversionInputs.read(new File(dir, "other/cores3.rdf"))));
        Resource lab = labelled(m, ConversionInputs.LAB_ROW_1);
        assertTrue(m.contains(lab, RDF.type, m.getResource(OBO + "ERO_0000001")));
        // ERO_0000022 is followed from the lab to one resource, which must carry the expected
        // person's label.
        assertTrue(m.contains(lab.getPropertyResourceValue(m.getProperty(OBO + "ERO_0000022")), RDFS.label, "Jane Smith"));
        assertTrue(m.contains(lab, m.getProperty("http://eagle-i.org/ont/datatools/1.0/lab_suggestions"), "More benches"));

        // the instrument tab is read from sheet row 336; its lab and curator are the lab tab's
        Resource zeiss = labelled(m, "Zeiss LSM 510");
        assertTrue(m.contains(zeiss, RDF.type, m.getResource(OBO + "ERO_9000002")));
        assertTrue(m.contains(zeiss, m.getProperty("http://www.obofoundry.org/ro/ro.owl#located_in"), lab));
        assertTrue(m.contains(zeiss, m.getProperty(OBO + "ERO_0000067"), "2004"));
        Property creator = m.getProperty("http://purl.org/dc/terms/creator");
        // The instruments' creator must be the same resource as the lab's.
        assertEquals(lab.getPropertyResourceValue(creator), zeiss.getPropertyResourceValue(creator));
        assertTrue(m.contains(labelled(m, "FACSCalibur"), RDF.type, m.getResource(OBO + "ERO_9000003")));
        // rows above a tab's first row are not read; the Instructions tab has no mapping
        assertEquals(1, m.listSubjectsWithProperty(RDF.type, m.getResource(OBO + "ERO_0000001")).toList().size());
        assertEquals(2, m.listSubjectsWithProperty(RDF.type, m.getResource(OBO + "ERO_0000004")).toList().size());
    }

    /**
     * Looks up the single subject with this exact plain label; zero or several matches fail with
     * the label as the message.
     */
    private static Resource labelled(Model m, String label) {
        List<Resource> found = m.listSubjectsWithProperty(RDFS.label, label).toList();
        assertEquals(label, 1, found.size());
        return found.get(0);
    }
}
