/*
 * Runs each bulk repository command through CommandUtils against a StubServer loaded with the stub
 * repository data followed by examples/commands/instruments.ttl. Every test starts a fresh stub on
 * a fresh copy of that data, feeds the confirmation answers through System.in, and then inspects
 * the stub's default model with has. tearDown restores the real standard input and stops the stub,
 * so each test starts from unchanged data.
 */
package org.dorrorix.datatools.datamanagement.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.cli.ParseException;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import stubs.StubServer;

/** Each command through CommandUtils against the stub repository, loaded with examples/commands/instruments.ttl. */
public class BulkCommandsTest {

    private static final String I = "http://127.0.0.1/i/";
    private static final String MODEL_NUMBER = "http://purl.obolibrary.org/obo/ERO_0000050";
    private static final String LOCATED_IN = "http://www.obofoundry.org/ro/ro.owl#located_in";
    private static final String REPO = "http://eagle-i.org/ont/repo/1.0/";

    /**
     * The JVM's own stdin, kept so tearDown can put it back after run replaces it.
     */
    private final InputStream stdin = System.in;
    private File data;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        data = File.createTempFile("commands", ".ttl");
        data.deleteOnExit();
        // The repository data and the example instruments are joined into one temp Turtle file,
        // which the stub loads.
        Files.write(data.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/data/repository.ttl")), StandardCharsets.UTF_8)
                + new String(Files.readAllBytes(Paths.get("examples/commands/instruments.ttl")), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed; the tests always take the address from getBaseUrl.
        stub = new StubServer(0, data.getPath()).start();
    }

    @After
    public void tearDown() {
        System.setIn(stdin);
        stub.stop();
    }

    /**
     * The answers must be in place before execute, because commands read their yes/no confirmation
     * from System.in.
     */
    private static boolean run(AbstractBulkCommand cmd, String answers, String... args) throws Exception {
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        return CommandUtils.execute(cmd, args);
    }

    /**
     * Prepends the connection options every command needs; for example args("-o", "x") gives eight
     * strings, the six base ones then "-o", "x".
     */
    private String[] args(String... more) {
        String[] base = { "-repo", stub.getBaseUrl() + "/repository", "-user", "alice", "-password", "alice-pw" };
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /**
     * An object starting with "http:" is looked up as a resource and anything else as a plain
     * literal, so a typed or language-tagged literal would not match.
     */
    private static boolean has(StubServer s, String subject, String predicate, String object) {
        Model m = s.data.getDefaultModel();
        Resource r = m.createResource(subject);
        Property p = m.createProperty(predicate);
        return object.startsWith("http:") ? m.contains(r, p, m.createResource(object)) : m.contains(r, p, object);
    }

    @Test
    public void swapObjectAndSubject() throws Exception {
        String contains = "http://www.obofoundry.org/ro/ro.owl#contains";
        // Each located_in link is reversed into contains, and the old direction is gone.
        assertTrue(run(new SwapObjectAndSubject(), "y\n", args("-op", LOCATED_IN, "-tp", contains)));
        assertTrue(has(stub, I + "lab-a", contains, I + "scope-1"));
        assertTrue(has(stub, I + "lab-b", contains, I + "scope-3"));
        assertFalse(has(stub, I + "scope-1", LOCATED_IN, I + "lab-a"));
    }

    @Test
    public void changeObjectIgnoringCaseAndOnlyAfterYes() throws Exception {
        String[] args = args("-p", MODEL_NUMBER, "-oo", "LSM 880", "-to", "LSM 880 NLO", "-ic");
        // "no" declines, so the command returns false and "lsm 880" keeps its lower case; after
        // "yes", -ic lets "LSM 880" match it too, while "obsolete" is left as it was.
        assertFalse(run(new ChangeObject(), "no\n", args));
        assertTrue(has(stub, I + "scope-1", MODEL_NUMBER, "lsm 880"));
        assertTrue(run(new ChangeObject(), "yes\n", args));
        assertTrue(has(stub, I + "scope-1", MODEL_NUMBER, "LSM 880 NLO"));
        assertTrue(has(stub, I + "scope-2", MODEL_NUMBER, "LSM 880 NLO"));
        assertTrue(has(stub, I + "scope-3", MODEL_NUMBER, "obsolete"));
    }

    @Test
    public void changePredicateOfOneObject() throws Exception {
        String target = "http://127.0.0.1/o/modelNumber";
        // -o limits the change to triples whose object is "obsolete", so scope-2's model number
        // keeps the old predicate.
        assertTrue(run(new ChangePredicate(), "y\n", args("-op", MODEL_NUMBER, "-tp", target, "-o", "obsolete")));
        assertTrue(has(stub, I + "scope-3", target, "obsolete"));
        assertFalse(has(stub, I + "scope-3", MODEL_NUMBER, "obsolete"));
        assertTrue(has(stub, I + "scope-2", MODEL_NUMBER, "LSM 880"));
    }

    @Test
    public void deleteTriplesByObject() throws Exception {
        // Only triples whose object is lab-b go; lab-a's link stays.
        assertTrue(run(new DeleteTriplesByObject(), "y\n", args("-o", I + "lab-b")));
        assertFalse(has(stub, I + "scope-3", LOCATED_IN, I + "lab-b"));
        assertTrue(has(stub, I + "scope-1", LOCATED_IN, I + "lab-a"));
    }

    @Test
    public void deleteTriplesByPredicateOfOneSubject() throws Exception {
        // -s limits the deletion to scope-1.
        assertTrue(run(new DeleteTriplesByPredicate(), "y\n", args("-p", MODEL_NUMBER, "-s", I + "scope-1")));
        assertFalse(has(stub, I + "scope-1", MODEL_NUMBER, "lsm 880"));
        assertTrue(has(stub, I + "scope-2", MODEL_NUMBER, "LSM 880"));
    }

    @Test
    public void bulkWorkflowFromConditions() throws Exception {
        // Only scope-2, whose model number is exactly "LSM 880", moves to curation; scope-1's
        // lower-case value does not match and it stays in draft.
        assertTrue(run(new BulkWorkflowFromConditions(), "y\n",
                args("-t", REPO + "WFT_SendToCuration", "-p", MODEL_NUMBER, "-o", "LSM 880")));
        assertTrue(has(stub, I + "scope-2", REPO + "hasWorkflowState", REPO + "WFS_Curation"));
        assertTrue(has(stub, I + "scope-1", REPO + "hasWorkflowState", REPO + "WFS_Draft"));
    }

    @Test
    public void invalidRunsChangeNothing() throws Exception {
        // a required option missing, a base option missing: usage, no question asked
        assertFalse(run(new ChangeObject(), "y\n", args("-oo", "LSM 880")));
        assertFalse(run(new DeleteTriplesByPredicate(), "y\n", "-repo", stub.getBaseUrl() + "/repository", "-user", "alice",
                "-p", MODEL_NUMBER));
        // The "y" fed to the second run is still unread, which shows no question was asked.
        assertEquals('y', System.in.read());
        try {
            // An unknown option surfaces as the CLI ParseException, not as a false return.
            run(new DeleteTriplesByObject(), "y\n", args("-o", "obsolete", "-x"));
            fail("unknown option accepted");
        } catch (ParseException expected) {
        }
        try {
            // A rejected login surfaces as RepositoryProviderException.
            run(new DeleteTriplesByPredicate(), "y\n", "-repo", stub.getBaseUrl() + "/repository", "-user", "alice",
                    "-password", "wrong", "-p", MODEL_NUMBER);
            fail("wrong password accepted");
        } catch (RepositoryProviderException expected) {
        }
        // Values each of the failed runs could have touched are still present.
        assertTrue(has(stub, I + "scope-1", MODEL_NUMBER, "lsm 880"));
        assertTrue(has(stub, I + "scope-3", MODEL_NUMBER, "obsolete"));
    }

    @Test
    public void executeForAllSitesChangesEverySiteTheRegistryLists() throws Exception {
        // A second stub on the same data stands in for another site.
        StubServer other = new StubServer(0, data.getPath()).start();
        try {
            File registry = File.createTempFile("registry", ".xml");
            registry.deleteOnExit();
            // The registry lists both stubs, the first with a trailing slash and the second
            // without, so both URL forms are exercised.
            Files.write(registry.toPath(), ("<nodeRegistry><nodeList><node URL=\"" + stub.getBaseUrl() + "/\"/><node URL=\""
                    + other.getBaseUrl() + "\"/></nodeList></nodeRegistry>").getBytes(StandardCharsets.UTF_8));
            File settings = File.createTempFile("apps", ".properties");
            settings.deleteOnExit();
            Files.write(settings.toPath(), ("dorrorix.ui.search.node.registry.url=" + stub.getBaseUrl() + "/registry\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Both properties must be set before executeForAllSites runs: the settings point at
            // the stub's registry URL, and the stub is told which registry file to serve.
            System.setProperty("stub.registry.file", registry.getPath());
            System.setProperty("dorrorix.apps.config", settings.getPath());
            // One "y" per site, since each site asks for its own confirmation.
            System.setIn(new ByteArrayInputStream("y\ny\n".getBytes(StandardCharsets.UTF_8)));
            // -repo is replaced by each site's repository
            CommandUtils.executeForAllSites(new DeleteTriplesByObject(), new String[] { "-repo", "http://127.0.0.1:1/none",
                    "-user", "alice", "-password", "alice-pw", "-o", "obsolete" });
            // Both sites lost the "obsolete" triple, while other values on the second site remain.
            assertFalse(has(stub, I + "scope-3", MODEL_NUMBER, "obsolete"));
            assertFalse(has(other, I + "scope-3", MODEL_NUMBER, "obsolete"));
            assertTrue(has(other, I + "scope-1", MODEL_NUMBER, "lsm 880"));
        } finally {
            other.stop();
        }
    }
}
