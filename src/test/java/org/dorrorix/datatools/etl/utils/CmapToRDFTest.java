/*
 * Checks that CmapToRDF, given the cmap folder written by ConversionInputs and an output folder,
 * writes one RDF file per input and expands prefixed names to full URIs. lab.rdf must hold exactly
 * the three expected statements about lab_1, and full.rdf a seeAlso link and a date.
 */
package org.dorrorix.datatools.etl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.File;

import org.dorrorix.datatools.ConversionInputs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmapToRDFTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsEachTextFileWithPrefixesExpanded() throws Exception {
        File dir = tmp.getRoot();
        ConversionInputs.write(dir);
        File out = new File(dir, "out");

        CmapToRDF.main(new String[] {dir + "/cmap", out.getPath()});

        // Exactly two entries must be in the output folder, one per converted input.
        assertEquals(2, out.list().length);
        Model lab = ConversionInputs.read(new File(out, "lab.rdf"));
        Resource lab1 = lab.getResource("http://eagle-i.org/ont/datatools/1.0/lab_1");
        assertTrue(lab.contains(lab1, RDF.type, lab.getResource("http://purl.obolibrary.org/obo/ERO_0000001")));
        assertTrue(lab.contains(lab1, RDFS.label, "Smith_Lab"));
        assertTrue(lab.contains(lab1, lab.getProperty("http://www.obofoundry.org/ro/ro.owl#located_in"),
                lab.getResource("http://eagle-i.org/ont/datatools/1.0/building_7")));
        // Three statements in total, so nothing beyond type, label and located_in is produced for
        // this file.
        assertEquals(3, lab.size());

        Model full = ConversionInputs.read(new File(out, "full.rdf"));
        Resource a = full.getResource("http://example.org/a");
        assertTrue(full.contains(a, RDFS.seeAlso, full.getResource("http://example.org/b")));
        // Jena's contains with a String object matches a plain literal, so the date must come
        // through as text with its datatype suffix, not as a typed literal.
        assertTrue(full.contains(a, full.getProperty("http://purl.org/dc/terms/date"), "2011^^xsd:date"));
    }
}
