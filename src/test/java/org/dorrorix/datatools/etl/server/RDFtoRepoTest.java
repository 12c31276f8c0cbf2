/*
 * Runs RDFtoRepo's main in a child JVM whose working directory is a temporary folder, after
 * copying the sample jsu.rdf to the file name RDFtoRepo reads, then checks that the N-Triples file
 * it writes holds a graph isomorphic to the input.
 */
package org.dorrorix.datatools.etl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.nio.file.Files;

import org.dorrorix.datatools.ConversionInputs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RDFtoRepoTest {

    /**
     * Outside Windows the backslashes are ordinary characters, so this whole string is a single
     * file name inside the folder.
     */
    private static final String FIXED = "C:\\Users\\user\\Desktop\\filetopush\\trunk\\MS4-ETL\\rdf\\jsu";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The fixed Windows path is a relative file name here: the program runs in a folder holding it. */
    @Test
    public void convertsFixedRdfXmlFileToNTriples() throws Exception {
        File dir = tmp.getRoot();
        ConversionInputs.write(dir);
        Files.copy(new File(dir, "jsu.rdf").toPath(), new File(dir, FIXED + ".rdf").toPath());

        // The child uses the same java executable and class path as the test, so it finds the test
        // classes; inheritIO forwards its output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), RDFtoRepo.class.getName()).directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());

        Model m = ConversionInputs.read(new File(dir, FIXED + ".ntriple"));
        // Isomorphism compares the graphs regardless of blank node labels and statement order.
        assertTrue(m.isIsomorphicWith(ConversionInputs.read(new File(dir, "jsu.rdf"))));
    }
}
