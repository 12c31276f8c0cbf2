/*
 * Builds one shared pair of embedded Solr cores in a temporary folder, fills them from the
 * example's resources, and checks free-text search, type and provider counts, and how the suggest
 * core is kept up to date. index() runs once before all tests: it points the application
 * configuration at a settings file, streams both institutions through SolrDataSuggestIndexer, adds
 * three documents straight into Search-core and builds the shared search provider. The static
 * fields carry this state to every test. Tests that delete or remove data build their own
 * DorroRixSolrConfig under a separate home folder, so the shared cores keep the content the other
 * tests count on. close() shuts the shared cores down and puts the configuration property back.
 */
package org.dorrorix.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.CountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.search.provider.SearchResultSet;
import org.dorrorix.solr.suggest.SolrDataSuggestIndexer;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Search, counts and suggest on embedded Solr cores in a temporary folder, over the
 * example's resources (examples/solr/resources.ttl).
 */
public class SolrSearchTest {

    /**
     * Prefix for building the ontology class and property URIs used in requests and expected
     * strings.
     */
    private static final String OBO = "http://purl.obolibrary.org/obo/";
    /**
     * The configuration-file property's value before index() set it; close() restores it, or
     * clears the property when it was unset (null).
     */
    private static String oldConfig;
    private static File dir;
    private static Model model;
    private static JenaEIOntModel ont;
    private static JenaEIModelProvider provider;
    /**
     * Shared configuration over the "home" folder; only tests that leave the index content
     * unchanged use it.
     */
    private static DorroRixSolrConfig config;
    private static SolrSearchExample.ExampleSearchProvider search;

    @BeforeClass
    public static void index() throws Exception {
        dir = Files.createTempDirectory("solrtest").toFile();
        File settings = new File(dir, "apps.properties");
        // facet queries go in chunks of two classes
        Files.write(settings.toPath(), "dorrorix.solr.query.chunk.size=2\n".getBytes());
        // setProperty returns the old value, which is kept for close(); the property is set before
        // the configuration is fetched below.
        oldConfig = System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, settings.getPath());
        model = FileManager.get().loadModel("examples/solr/resources.ttl");
        ont = new JenaEIOntModel();
        provider = new JenaEIModelProvider(ont);
        config = newConfig("home", EIAppsConfigurationManager.getInstance().getConfiguration());
        SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, config);
        // Streams institutions 0 and 1 with the stream date 1000;
        // nextFromDateAdvancesOnlyAfterCommit expects 1000 as the date already stored for
        // institution 1.
        assertTrue(SolrSearchExample.stream(indexer, model, 0, new Date(1000)));
        assertTrue(SolrSearchExample.stream(indexer, model, 1, new Date(1000)));
        SolrServer core = config.getSolrServerByCoreName("Search-core");
        // Search-core gets three documents: r1 and r2 of institution a, and r3 of institution b.
        for (String r : new String[] { "a.example.org/i/r1", "a.example.org/i/r2", "b.example.org/i/r3" }) {
            core.add(SolrSearchExample.searchDocument(model, model.getResource("http://" + r), ont, provider));
        }
        // Without the commit the added documents would not show up in the queries of the tests.
        core.commit();
        search = new SolrSearchExample.ExampleSearchProvider(provider, config);
    }

    /**
     * Each home name gives its own folder under the temporary folder, so cores built through
     * different configs do not share an index.
     */
    private static DorroRixSolrConfig newConfig(String home, EIAppsConfiguration settings) {
        return new DorroRixSolrConfig(new SolrConfigValues("search", new File(dir, home).getPath(), settings));
    }

    @AfterClass
    public static void close() {
        // config stays null when index() failed before building it, so shutdown is skipped.
        if (config != null) {
            config.shutdown();
        }
        if (oldConfig == null) {
            System.clearProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY);
        } else {
            System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, oldConfig);
        }
    }

    @Test
    public void freeTextQueryExpandsSynonymsAndHighlights() throws Exception {
        // Two of the three Search-core documents match "mouse": r1 through the synonym, r3 through
        // its description.
        SearchResultSet results = search.query(new SearchRequest("q=mouse"));
        assertEquals(2, results.getTotalCount());
        // "mouse" is a synonym of the class Mus, the species of r1
        SearchResult r1 = results.getResults().get(0);
        assertEquals("http://a.example.org/i/r1", r1.getEntity().getURI().toString());
        assertEquals("Imaging Core", r1.getProvider().getLabel());
        // The species value that matched the synonym is returned highlighted as the last part of
        // r1's highlight.
        assertTrue(r1.getHighlight(), r1.getHighlight().endsWith("...species: <b>Mus</b>..."));
        // the description, not highlighted, is cut at the last space before 200 characters
        assertTrue(r1.getHighlight(), r1.getHighlight().startsWith(
                "Resource Description: A rabbit polyclonal antibody raised against recombinant green fluorescent protein."));
        // The cut description ends before "fixed tissue sections" and is followed by dots marking
        // the cut.
        assertTrue(r1.getHighlight(), r1.getHighlight().contains("fixed tissue sections") == false
                && r1.getHighlight().contains(" of......"));
        // r3 matches "mouse" in its own description, so the description is highlighted and wrapped
        // in dots on both sides.
        SearchResult r3 = results.getResults().get(1);
        assertEquals("...Resource Description: A <b>mouse</b> monoclonal antibody against beta-actin, a loading control for western blots....",
                r3.getHighlight());

        // With start=1 and max=1 the total count stays 2, and the single result must equal the
        // second result of the unpaged query.
        SearchResultSet page = search.query(new SearchRequest("q=mouse&start=1&max=1"));
        assertEquals(2, page.getTotalCount());
        assertEquals(r3, page.getResults().get(0));
        // The inst parameter limits results to institution b, leaving only r3 of the antibodies.
        SearchResultSet atB = search.query(new SearchRequest("q=antibody&inst=http://b.example.org/i/institution"));
        assertEquals(1, atB.getTotalCount());
        assertEquals("Anti-actin antibody", atB.getResults().get(0).getEntity().getLabel());
    }

    @Test
    public void typeBoundCountInChunks() {
        // The t parameter binds the search to the antibody class; two resources fall under it.
        ClassCountResult counts = search.getResourceCount(new SearchRequest("t=" + OBO + "ERO_9000004"));
        assertEquals(2, counts.getClassCount().getCount());
        // Reagent (2 inferred) and Instrument (1) are found in later chunks of the ten top-level types
        assertEquals("[" + OBO + "ERO_0000006=2 (has sub-entities), " + OBO + "ERO_0000004=1 (has sub-entities)]",
                counts.getPrimaryTypeCounts().toString());
        // Only Reagent shows up as a superclass count, and no subclass counts are expected.
        assertEquals("[" + OBO + "ERO_0000006=2]", counts.getSuperClassCounts().toString());
        assertTrue(counts.getSubClassCounts().isEmpty());
    }

    /** The provider copies requests through their URL form; free text with "&", "=" or "%" survives it. */
    @Test
    public void urlFormKeepsFreeTextValues() {
        // The term holds "&", "=" and an already encoded "%26"; each must survive the URL form
        // unchanged.
        SearchRequest request = new SearchRequest(new SearchRequest.Term("R&D a=b 5%26"));
        request.setBinding(new SearchRequest.TypeBinding(EIURI.create(OBO + "ERO_9000004")));
        request.getBinding().addDataTypeProperty(EIURI.create(OBO + "ERO_0000050"), "x&y");
        // Equality after the round trip through toURLParams covers the term, the type binding and
        // the data-type property value "x&y".
        assertEquals(request, new SearchRequest(request.toURLParams()));
    }

    @Test
    public void providerTypeCount() {
        // Counts of antibody matches per provider type, read from the subclass counts as
        // label=count in the returned order.
        ClassCountResult counts = search.getProviderTypeCount(new SearchRequest("q=antibody"));
        List<String> found = new ArrayList<String>();
        for (CountResult c : counts.getSubClassCounts()) {
            found.add(c.getEntity().getLabel() + "=" + c.getCount());
        }
        assertEquals("[Core Laboratory=1, Lab or facility=1]", found.toString());
    }

    @Test
    public void deleteAndInstitutionRemovalAfterRestart() throws Exception {
        // Runs on its own "restart" cores, so the shared cores keep r2.
        DorroRixSolrConfig own = newConfig("restart", EIAppsConfigurationManager.getInstance().getConfiguration());
        try {
            assertTrue(SolrSearchExample.stream(new SolrDataSuggestIndexer(provider, ont, own), model, 0, new Date(5000)));
            // a new indexer (a restart) over the filled core deletes r2
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, own);
            // A second indexer over the filled core plays the restart; its stream starts at 6000,
            // after the first stream's 5000.
            indexer.onChangeStreamStart(new Date(6000), SolrSearchExample.institution(0));
            Resource r2 = model.getResource("http://a.example.org/i/r2");
            // The change model holds only the isDeleted "true" statement for r2.
            indexer.onChangeEvent(ModelFactory.createDefaultModel().add(r2, model.createProperty(EIREPO.isDeleted.getURI()),
                    "true"), EIURI.create(r2.getURI()));
            assertTrue(indexer.onChangeStreamEnd());
            SolrServer core = own.getSolrServerByCoreName("DataSuggest-core");
            // Colons in the URI are escaped as \: in the Solr query; r2's document is expected to
            // remain but be marked unpublished.
            SolrDocument doc = core.query(new SolrQuery("entity_uri:\"http\\://a.example.org/i/r2\"")).getResults().get(0);
            assertEquals("false", doc.getFieldValue("entity_is_published"));
            // r2's suggest label is gone while r1's label is still there.
            assertEquals(0, count(core, "suggest_label_key:\"zeiss lsm 710\""));
            assertEquals(1, count(core, "suggest_label_key:\"anti-gfp antibody\""));

            // After a successful stream end the next-from date is that stream's start date.
            assertEquals(new Date(6000), indexer.getNextFromDate());
            // Removing institution a is expected to drop its instances and every suggest reference
            // to its URIs, and to clear the next-from date to null.
            indexer.onInstitutionRemoval(SolrSearchExample.institution(0));
            assertEquals(0, count(core, "entity_is_instance:true AND institution_uri:http\\://a.example.org/i/institution"));
            // The trailing * matches any reference that starts with institution a's host.
            assertEquals(0, count(core, "suggest_institution_entity_refs:http\\://a.example.org*"));
            assertNull(indexer.getNextFromDate());
        } finally {
            own.shutdown();
        }
    }

    @Test
    public void nextFromDateAdvancesOnlyAfterCommit() throws Exception {
        // A fresh indexer over the shared cores; starting the stream for institution 1 reads the
        // date stored by index().
        SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, config);
        indexer.onChangeStreamStart(new Date(2000), SolrSearchExample.institution(1));
        // Until the stream ends, the date stays the one committed before (1000), not the new start
        // date 2000.
        assertEquals(new Date(1000), indexer.getNextFromDate());
        assertTrue(indexer.onChangeStreamEnd());
        assertEquals(new Date(2000), indexer.getNextFromDate());

        // a core that cannot be reached: the stream fails and the date stays
        File remote = new File(dir, "remote.properties");
        // Port 1 on the loopback address gives a Solr server that cannot be reached, with no
        // retries configured.
        Files.write(remote.toPath(), ("dorrorix.solr.use.embed=false\ndorrorix.solr.server.url=http://127.0.0.1:1/solr\n"
                + "dorrorix.solr.server.retries=0\n").getBytes());
        // This configuration is read from the given file instead of the one set in index().
        DorroRixSolrConfig down = newConfig("remote", EIAppsConfigurationManager.getInstance().getConfiguration(null, remote.getPath()));
        try {
            // The stream over the unreachable server must report failure.
            assertFalse(SolrSearchExample.stream(new SolrDataSuggestIndexer(provider, ont, down), model, 1, new Date(3000)));
            indexer = new SolrDataSuggestIndexer(provider, ont, down);
            // The institution is set without starting a stream; with nothing readable the
            // next-from date is null.
            indexer.setInstitutionEntity(SolrSearchExample.institution(1));
            assertNull(indexer.getNextFromDate());
        } finally {
            down.shutdown();
        }
    }

    @Test
    public void solrHomeResolvedBeforeAppProperties() throws Exception {
        File home = new File(dir, "dorrorix");
        // Solr home is resolved from this system property; it is cleared in finally so the other
        // tests do not see it.
        System.setProperty("org.dorrorix.home", home.getPath());
        try {
            // A null Solr home makes SolrConfigValues derive it, expected as home/solrhome with
            // the app properties file written under solrhome/search.
            SolrConfigValues values = new SolrConfigValues("search", null, EIAppsConfigurationManager.getInstance().getConfiguration());
            assertEquals(new File(home, "solrhome").getPath(), values.getSolrHomeDir());
            assertTrue(new File(home, "solrhome/search/search.solr_app.properties").exists());
        } finally {
            System.clearProperty("org.dorrorix.home");
        }
    }

    @Test
    public void deleteKeepsSharedLabelOfOtherInstitution() throws Exception {
        DorroRixSolrConfig own = newConfig("shared", EIAppsConfigurationManager.getInstance().getConfiguration());
        try {
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, own);
            // each institution has a "Smith Lab" holding an antibody; A's antibody is then deleted
            for (int i = 0; i < 2; i++) {
                String at = SolrSearchExample.INSTITUTIONS[i] + "i/";
                // Each stream holds a lab labelled "Smith Lab" and an antibody whose provider
                // property points at that lab.
                assertTrue(stream(indexer, i, resource(at + "lab", OBO + "ERO_0000001", "Smith Lab", null),
                        resource(at + "r", OBO + "ERO_9000004", "Antibody " + i, PROVIDER, at + "lab")));
            }
            assertTrue(stream(indexer, 0, deleted("http://a.example.org/i/r")));
            // After A's antibody is deleted, the "smith lab" suggest document keeps only B's
            // reference, in the form institution#lab.
            assertEquals("[http://b.example.org/i/institution#http://b.example.org/i/lab]", refs(own, "smith lab"));
        } finally {
            own.shutdown();
        }
    }

    @Test
    public void deleteAfterRemovalOfReferencingInstitution() throws Exception {
        DorroRixSolrConfig own = newConfig("removed", EIAppsConfigurationManager.getInstance().getConfiguration());
        try {
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, own);
            // B's lab holds an antibody of B and one of A
            String lab = "http://b.example.org/i/lab";
            assertTrue(stream(indexer, 1, resource(lab, OBO + "ERO_0000001", "Smith Lab", null),
                    resource("http://b.example.org/i/r", OBO + "ERO_9000004", "Anti-actin antibody", PROVIDER, lab)));
            // Institution a's antibody names B's lab as its provider, so the lab is referenced
            // from both institutions.
            assertTrue(stream(indexer, 0, resource("http://a.example.org/i/r", OBO + "ERO_9000004", "Anti-GFP antibody", PROVIDER, lab)));
            indexer.onInstitutionRemoval(SolrSearchExample.institution(0));
            // With a removed first, deleting B's antibody leaves the lab with no references, and
            // its suggest document must be gone.
            assertTrue(stream(indexer, 1, deleted("http://b.example.org/i/r")));
            assertNull(refs(own, "smith lab"));
        } finally {
            own.shutdown();
        }
    }

    @Test
    public void institutionRemovalOfFragmentUris() throws Exception {
        DorroRixSolrConfig own = newConfig("fragment", EIAppsConfigurationManager.getInstance().getConfiguration());
        try {
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, own);
            // The URI uses a fragment and has no /i/ path, yet removing institution a must still
            // drop its suggest document.
            assertTrue(stream(indexer, 0, resource("http://a.example.org/data#r", OBO + "ERO_9000004", "Anti-GFP antibody", null)));
            indexer.onInstitutionRemoval(SolrSearchExample.institution(0));
            assertNull(refs(own, "anti-gfp antibody"));
        } finally {
            own.shutdown();
        }
    }

    @Test
    public void allDroppedReferencesAreUnlinked() throws Exception {
        DorroRixSolrConfig own = newConfig("references", EIAppsConfigurationManager.getInstance().getConfiguration());
        try {
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, own);
            String service = "http://a.example.org/i/service";
            // Eleven instrument URIs, all linked from one service, which a later stream drops at
            // once.
            String[] instruments = new String[11];
            for (int k = 0; k < instruments.length; k++) {
                instruments[k] = "http://a.example.org/i/instrument" + k;
            }
            assertTrue(stream(indexer, 0, resource(service, OBO + "ERO_0000005", "Imaging", OBO + "ERO_0000029", instruments)));
            // the service no longer uses any of its eleven instruments
            assertTrue(stream(indexer, 0, resource(service, OBO + "ERO_0000005", "Imaging", null)));
            assertEquals(0, count(own.getSolrServerByCoreName("DataSuggest-core"),
                    "entity_referenced_by:\"http\\://a.example.org/i/service\""));
        } finally {
            own.shutdown();
        }
    }

    private static final String PROVIDER = AbstractSolrStreamingIndexer.PROVIDER_PROPERTY_URI;

    /** Indexes the resources as one stream of institution i; @return the end result */
    private static boolean stream(SolrDataSuggestIndexer indexer, int i, Resource... resources) {
        // Each call starts its stream at the current time, so later calls of the same test get
        // later dates.
        indexer.onChangeStreamStart(new Date(), SolrSearchExample.institution(i));
        for (Resource r : resources) {
            // Each resource is sent as its own change event, built from the resource's model.
            indexer.onChangeEvent(SolrSearchExample.change(r.getModel(), r), EIURI.create(r.getURI()));
        }
        return indexer.onChangeStreamEnd();
    }

    /** A resource of the type with the label, linked through the property to the objects */
    private static Resource resource(String uri, String type, String label, String property, String... objects) {
        // Each resource gets its own model, so the change built from r.getModel() holds only this
        // resource's statements.
        Model m = ModelFactory.createDefaultModel();
        Resource r = m.createResource(uri, m.createResource(type)).addProperty(RDFS.label, label);
        // With no objects the loop body never runs, which is why callers may pass a null property.
        for (String o : objects) {
            r.addProperty(m.createProperty(property), m.createResource(o));
        }
        return r;
    }

    private static Resource deleted(String uri) {
        Model m = ModelFactory.createDefaultModel();
        // A model that holds only the isDeleted "true" statement, with no type or label.
        return m.createResource(uri).addProperty(m.createProperty(EIREPO.isDeleted.getURI()), "true");
    }

    /** @return the institution refs of the label's suggest doc, null if there is none */
    private static String refs(DorroRixSolrConfig config, String label) throws Exception {
        SolrDocumentList docs = config.getSolrServerByCoreName("DataSuggest-core")
                .query(new SolrQuery("suggest_label_key:\"" + label + "\"")).getResults();
        // String.valueOf gives the bracketed list form that the tests compare against.
        return docs.isEmpty() ? null : String.valueOf(docs.get(0).getFieldValues("suggest_institution_entity_refs"));
    }

    private static long count(SolrServer core, String q) throws Exception {
        // getNumFound counts every match, not just the rows returned with the response.
        return core.query(new SolrQuery(q)).getResults().getNumFound();
    }
}
