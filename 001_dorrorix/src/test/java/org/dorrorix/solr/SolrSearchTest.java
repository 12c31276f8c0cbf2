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

/**
 * Search, counts and suggest (job L7) on embedded Solr cores in a temporary folder, over the
 * example's resources (examples/solr/resources.ttl).
 */
public class SolrSearchTest {

    private static final String OBO = "http://purl.obolibrary.org/obo/";
    private static String oldConfig;
    private static File dir;
    private static Model model;
    private static JenaEIOntModel ont;
    private static JenaEIModelProvider provider;
    private static DorroRixSolrConfig config;
    private static SolrSearchExample.ExampleSearchProvider search;

    @BeforeClass
    public static void index() throws Exception {
        dir = Files.createTempDirectory("solrtest").toFile();
        File settings = new File(dir, "apps.properties");
        // facet queries go in chunks of two classes
        Files.write(settings.toPath(), "dorrorix.solr.query.chunk.size=2\n".getBytes());
        oldConfig = System.setProperty(EIAppsConfiguration.CONFIG_FILE_PROPERTY, settings.getPath());
        model = FileManager.get().loadModel("examples/solr/resources.ttl");
        ont = new JenaEIOntModel();
        provider = new JenaEIModelProvider(ont);
        config = newConfig("home", EIAppsConfigurationManager.getInstance().getConfiguration());
        SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, config);
        assertTrue(SolrSearchExample.stream(indexer, model, 0, new Date(1000)));
        assertTrue(SolrSearchExample.stream(indexer, model, 1, new Date(1000)));
        SolrServer core = config.getSolrServerByCoreName("Search-core");
        for (String r : new String[] { "a.example.org/i/r1", "a.example.org/i/r2", "b.example.org/i/r3" }) {
            core.add(SolrSearchExample.searchDocument(model, model.getResource("http://" + r), ont, provider));
        }
        core.commit();
        search = new SolrSearchExample.ExampleSearchProvider(provider, config);
    }

    private static DorroRixSolrConfig newConfig(String home, EIAppsConfiguration settings) {
        return new DorroRixSolrConfig(new SolrConfigValues("search", new File(dir, home).getPath(), settings));
    }

    @AfterClass
    public static void close() {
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
        SearchResultSet results = search.query(new SearchRequest("q=mouse"));
        assertEquals(2, results.getTotalCount());
        // "mouse" is a synonym of the class Mus, the species of r1
        SearchResult r1 = results.getResults().get(0);
        assertEquals("http://a.example.org/i/r1", r1.getEntity().getURI().toString());
        assertEquals("Imaging Core", r1.getProvider().getLabel());
        assertTrue(r1.getHighlight(), r1.getHighlight().endsWith("...species: <b>Mus</b>..."));
        // the description, not highlighted, is cut at the last space before 200 characters
        assertTrue(r1.getHighlight(), r1.getHighlight().startsWith(
                "Resource Description: A rabbit polyclonal antibody raised against recombinant green fluorescent protein."));
        assertTrue(r1.getHighlight(), r1.getHighlight().contains("fixed tissue sections") == false
                && r1.getHighlight().contains(" of......"));
        SearchResult r3 = results.getResults().get(1);
        assertEquals("...Resource Description: A <b>mouse</b> monoclonal antibody against beta-actin, a loading control for western blots....",
                r3.getHighlight());

        SearchResultSet page = search.query(new SearchRequest("q=mouse&start=1&max=1"));
        assertEquals(2, page.getTotalCount());
        assertEquals(r3, page.getResults().get(0));
        SearchResultSet atB = search.query(new SearchRequest("q=antibody&inst=http://b.example.org/i/institution"));
        assertEquals(1, atB.getTotalCount());
        assertEquals("Anti-actin antibody", atB.getResults().get(0).getEntity().getLabel());
    }

    @Test
    public void typeBoundCountInChunks() {
        ClassCountResult counts = search.getResourceCount(new SearchRequest("t=" + OBO + "ERO_9000004"));
        assertEquals(2, counts.getClassCount().getCount());
        // Reagent (2 inferred) and Instrument (1) are found in later chunks of the ten top-level types
        assertEquals("[" + OBO + "ERO_0000006=2 (has sub-entities), " + OBO + "ERO_0000004=1 (has sub-entities)]",
                counts.getPrimaryTypeCounts().toString());
        assertEquals("[" + OBO + "ERO_0000006=2]", counts.getSuperClassCounts().toString());
        assertTrue(counts.getSubClassCounts().isEmpty());
    }

    @Test
    public void providerTypeCount() {
        ClassCountResult counts = search.getProviderTypeCount(new SearchRequest("q=antibody"));
        List<String> found = new ArrayList<String>();
        for (CountResult c : counts.getSubClassCounts()) {
            found.add(c.getEntity().getLabel() + "=" + c.getCount());
        }
        assertEquals("[Core Laboratory=1, Lab or facility=1]", found.toString());
    }

    @Test
    public void deleteAndInstitutionRemovalAfterRestart() throws Exception {
        DorroRixSolrConfig own = newConfig("restart", EIAppsConfigurationManager.getInstance().getConfiguration());
        try {
            assertTrue(SolrSearchExample.stream(new SolrDataSuggestIndexer(provider, ont, own), model, 0, new Date(5000)));
            // a new indexer (a restart) over the filled core deletes r2
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, own);
            indexer.onChangeStreamStart(new Date(6000), SolrSearchExample.institution(0));
            Resource r2 = model.getResource("http://a.example.org/i/r2");
            indexer.onChangeEvent(ModelFactory.createDefaultModel().add(r2, model.createProperty(EIREPO.isDeleted.getURI()),
                    "true"), EIURI.create(r2.getURI()));
            assertTrue(indexer.onChangeStreamEnd());
            SolrServer core = own.getSolrServerByCoreName("DataSuggest-core");
            SolrDocument doc = core.query(new SolrQuery("entity_uri:\"http\\://a.example.org/i/r2\"")).getResults().get(0);
            assertEquals("false", doc.getFieldValue("entity_is_published"));
            assertEquals(0, count(core, "suggest_label_key:\"zeiss lsm 710\""));
            assertEquals(1, count(core, "suggest_label_key:\"anti-gfp antibody\""));

            assertEquals(new Date(6000), indexer.getNextFromDate());
            indexer.onInstitutionRemoval(SolrSearchExample.institution(0));
            assertEquals(0, count(core, "entity_is_instance:true AND institution_uri:http\\://a.example.org/i/institution"));
            assertEquals(0, count(core, "suggest_institution_entity_refs:http\\://a.example.org*"));
            assertNull(indexer.getNextFromDate());
        } finally {
            own.shutdown();
        }
    }

    @Test
    public void nextFromDateAdvancesOnlyAfterCommit() throws Exception {
        SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, config);
        indexer.onChangeStreamStart(new Date(2000), SolrSearchExample.institution(1));
        assertEquals(new Date(1000), indexer.getNextFromDate());
        assertTrue(indexer.onChangeStreamEnd());
        assertEquals(new Date(2000), indexer.getNextFromDate());

        // a core that cannot be reached: the stream fails and the date stays
        File remote = new File(dir, "remote.properties");
        Files.write(remote.toPath(), ("dorrorix.solr.use.embed=false\ndorrorix.solr.server.url=http://127.0.0.1:1/solr\n"
                + "dorrorix.solr.server.retries=0\n").getBytes());
        DorroRixSolrConfig down = newConfig("remote", EIAppsConfigurationManager.getInstance().getConfiguration(null, remote.getPath()));
        try {
            assertFalse(SolrSearchExample.stream(new SolrDataSuggestIndexer(provider, ont, down), model, 1, new Date(3000)));
            indexer = new SolrDataSuggestIndexer(provider, ont, down);
            indexer.setInstitutionEntity(SolrSearchExample.institution(1));
            assertNull(indexer.getNextFromDate());
        } finally {
            down.shutdown();
        }
    }

    private static long count(SolrServer core, String q) throws Exception {
        return core.query(new SolrQuery(q)).getResults().getNumFound();
    }
}
