/*
 * Runs the Solr pipeline over an RDF file of resources. Resources are fed to
 * SolrDataSuggestIndexer as one change stream per institution, chosen by URI prefix, and one
 * resource is then deleted by a change carrying isDeleted. Search-core documents are written for
 * the remaining resources and committed, and ExampleSearchProvider then runs a free-text search, a
 * count for one type and a provider-type count. Finally the instance counts in DataSuggest-core
 * are printed before and after removing institution B. Both cores come from one
 * DorroRixSolrConfig, which is shut down in finally.
 */
package org.dorrorix.solr;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.search.provider.ClassCountResult;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.search.provider.SearchResult;
import org.dorrorix.solr.search.SolrSearchProvider;
import org.dorrorix.solr.search.SolrSearchQueryBuilder;
import org.dorrorix.solr.suggest.SolrDataSuggestIndexer;
import org.dorrorix.solr.suggest.SolrDataSuggestProvider;
import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * README example: indexes the resources of an RDF file as change streams (one per
 * institution) into the DataSuggest core, deletes one, writes Search-core documents for the
 * others, then prints a free-text search, a type-bound count, a provider-type count and the
 * effect of removing an institution. Arguments: RDF file [Solr home folder].
 */
public class SolrSearchExample {

    /** The shortest search provider: one result per document, from its uri, label and type. */
    public static class ExampleSearchProvider extends SolrSearchProvider {
        /**
         * Queries go to Search-core, and suggestions are drawn from DataSuggest-core.
         */
        public ExampleSearchProvider(EIModelProvider modelProvider, DorroRixSolrConfig config) {
            super(modelProvider, config.getSolrServerByCoreName("Search-core"), new SolrSearchQueryBuilder(),
                    new SolrDataSuggestProvider(config.getSolrServerByCoreName("DataSuggest-core")));
        }

        @Override
        protected SearchResult createSearchResultForDocument(float score, SolrDocument doc) {
            // Builds the result from the stored uri, label and asserted-type fields, with the Solr
            // score as its relevancy; setResourceProvider then adds the provider from the same
            // document.
            SearchResult result = new SearchResult(EIEntity.create((String) doc.getFieldValue("uri"),
                    (String) doc.getFieldValue("label")), EIEntity.create((String) doc.getFieldValue("asserted_type_uri"),
                    (String) doc.getFieldValue("asserted_type_label")), score);
            setResourceProvider(result, doc);
            return result;
        }
    }

    /**
     * A resource belongs to the institution whose base URI its own URI starts with.
     */
    public static final String[] INSTITUTIONS = { "http://a.example.org/", "http://b.example.org/" };

    public static EIEntity institution(int i) {
        return EIEntity.create(INSTITUTIONS[i] + "i/institution", "Institution " + (char) ('A' + i));
    }

    /** @return the statements about the resource, the change the repository would send */
    public static Model change(Model model, Resource resource) {
        // Copies every statement whose subject is the resource into a new model.
        return ModelFactory.createDefaultModel().add(resource.listProperties());
    }

    /** Streams the resources (the subjects located in a lab) of institution i; @return the end result */
    public static boolean stream(SolrDataSuggestIndexer indexer, Model model, int i, Date repositoryDate) {
        // Every stream is bracketed by start and end calls; the start names the institution that
        // the events are recorded for.
        indexer.onChangeStreamStart(repositoryDate, institution(i));
        // Only subjects with a provider property are sent, and of those only the ones under this
        // institution's prefix.
        for (Resource r : model.listSubjectsWithProperty(model.getProperty(AbstractSolrStreamingIndexer.PROVIDER_PROPERTY_URI)).toList()) {
            if (r.getURI().startsWith(INSTITUTIONS[i])) {
                indexer.onChangeEvent(change(model, r), EIURI.create(r.getURI()));
            }
        }
        return indexer.onChangeStreamEnd();
    }

    /** The Search-core document of a resource (the search application's indexer writes these). */
    public static SolrInputDocument searchDocument(Model model, Resource r, JenaEIOntModel ont, EIModelProvider provider) {
        SolrInputDocument doc = new SolrInputDocument();
        // The field names match those ExampleSearchProvider reads back in
        // createSearchResultForDocument.
        doc.addField("uri", r.getURI());
        doc.addField("label", r.getProperty(RDFS.label).getString());
        EIURI type = EIURI.create(r.getPropertyResourceValue(RDF.type).getURI());
        doc.addField("asserted_type_uri", type.toString());
        doc.addField("asserted_type_label", provider.getEIClass(type).getEntity().getLabel());
        // Every class on the type's path is added as an inferred type, so counts by superclass can
        // find the resource.
        for (org.dorrorix.model.EIClass c : provider.getPath(type)) {
            doc.addField("inferred_type_uri", c.getEntity().getURI().toString());
        }
        // Any URI not under institution A's prefix is assigned to B.
        doc.addField("institution_uri", institution(r.getURI().startsWith(INSTITUTIONS[0]) ? 0 : 1).getURI().toString());
        List<String> dt = new ArrayList<String>(), ob = new ArrayList<String>();
        for (Statement s : r.listProperties().toList()) {
            Resource p = s.getPredicate();
            if (p.equals(RDF.type) || p.equals(RDFS.label)) {
                continue;
            }
            // The description property gets a fixed label; any other property takes its rdfs:label
            // from the ontology.
            String label = p.getURI().equals(EIAPP.description.getURI()) ? "Resource Description"
                    : ont.getOntModel().getResource(p.getURI()).getProperty(RDFS.label).getString();
            // Characters outside the class become underscores, e.g. "Resource Description" gives
            // "DTPropValue_Resource_Description".
            String field = label.replaceAll("[^A-Z|^a-z|^0-9]", "_");
            if (s.getObject().isLiteral()) {
                doc.addField("DTPropValue_" + field, s.getString());
                dt.add(s.getString());
                continue;
            }
            Resource o = s.getResource();
            // An object's label comes from the data if it has one there; otherwise it is the label
            // of the ontology class with that URI.
            String value = model.contains(o, RDFS.label) ? o.getProperty(RDFS.label).getString()
                    : provider.getEIClass(EIURI.create(o.getURI())).getEntity().getLabel();
            doc.addField("OBPropValue_" + field, value);
            ob.add(value);
            // A provider link also fills the provider URI, label and type fields, which the
            // provider-type count reads.
            if (p.getURI().equals(AbstractSolrStreamingIndexer.PROVIDER_PROPERTY_URI)) {
                doc.addField("provider_uri", o.getURI());
                doc.addField("provider_label", value);
                doc.addField("provider_type_uri", o.getPropertyResourceValue(RDF.type).getURI());
            }
        }
        // All literal values, then all object values, are joined with "|" into one field each.
        doc.addField("datatype_property_fields", String.join("|", dt));
        doc.addField("object_property_fields", String.join("|", ob));
        return doc;
    }

    public static void main(String[] args) throws Exception {
        Model model = FileManager.get().loadModel(args[0]);
        // Without a second argument a new temporary Solr home is used.
        String home = args.length > 1 ? args[1] : Files.createTempDirectory("solrhome").toString();
        JenaEIOntModel ont = new JenaEIOntModel();
        JenaEIModelProvider provider = new JenaEIModelProvider(ont);
        DorroRixSolrConfig config = new DorroRixSolrConfig(new SolrConfigValues("search", home,
                EIAppsConfigurationManager.getInstance().getConfiguration()));
        try {
            SolrDataSuggestIndexer indexer = new SolrDataSuggestIndexer(provider, ont, config);
            for (int i = 0; i < 2; i++) {
                System.out.println("Stream of " + institution(i).getLabel() + " written: " + stream(indexer, model, i, new Date())
                        + ", next harvest from " + indexer.getNextFromDate());
            }
            // The deletion is a change stream of its own for institution A, carrying one isDeleted
            // "true" statement.
            Resource deleted = model.getResource(INSTITUTIONS[0] + "i/r2");
            indexer.onChangeStreamStart(new Date(), institution(0));
            indexer.onChangeEvent(ModelFactory.createDefaultModel().add(deleted,
                    model.createProperty(EIREPO.isDeleted.getURI()), "true"), EIURI.create(deleted.getURI()));
            System.out.println("Deleted " + deleted.getURI() + ": " + indexer.onChangeStreamEnd());

            SolrServer search = config.getSolrServerByCoreName("Search-core");
            for (Resource r : model.listSubjectsWithProperty(model.getProperty(AbstractSolrStreamingIndexer.PROVIDER_PROPERTY_URI)).toList()) {
                // The deleted resource gets no Search-core document, so it cannot show up in the
                // searches below.
                if (!r.equals(deleted)) {
                    search.add(searchDocument(model, r, ont, provider));
                }
            }
            // The commit makes the new documents visible to the queries that follow.
            search.commit();

            ExampleSearchProvider searchProvider = new ExampleSearchProvider(provider, config);
            // The request string "q=mouse" asks for a free-text search.
            SearchRequest request = new SearchRequest("q=mouse");
            System.out.println("\nSearch " + request + ": " + searchProvider.query(request).getTotalCount() + " found");
            for (SearchResult r : searchProvider.query(request).getResults()) {
                System.out.println("  " + r.getEntity() + " [" + r.getType().getLabel() + ", " + r.getProvider().getLabel()
                        + "] " + r.getRelevancy() + "\n    " + r.getHighlight());
            }
            // The request string "t=" restricts the count to the given class URI.
            request = new SearchRequest("t=http://purl.obolibrary.org/obo/ERO_9000004");
            ClassCountResult counts = searchProvider.getResourceCount(request);
            System.out.println("\nCount " + request + ": " + counts.getClassCount() + "\n  primary types "
                    + counts.getPrimaryTypeCounts() + "\n  superclasses " + counts.getSuperClassCounts()
                    + "\n  subclasses " + counts.getSubClassCounts());
            request = new SearchRequest("q=antibody");
            System.out.println("\nProvider types " + request + ": " + searchProvider.getProviderTypeCount(request).getSubClassCounts());

            SolrServer suggest = config.getSolrServerByCoreName("DataSuggest-core");
            // Counts the DataSuggest documents that are instances and have a label.
            SolrQuery instances = new SolrQuery("entity_is_instance:true AND entity_label:*");
            System.out.println("\nDataSuggest instances before removal: " + suggest.query(instances).getResults().getNumFound());
            // The query before and after this call shows how many instances the removal took away;
            // the last query counts the suggest entries that still refer to institution B's URIs.
            indexer.onInstitutionRemoval(institution(1));
            System.out.println("Removed " + institution(1).getLabel() + "; instances: "
                    + suggest.query(instances).getResults().getNumFound() + ", suggest labels of B: "
                    + suggest.query(new SolrQuery("suggest_institution_entity_refs:http\\://b.example.org*")).getResults().getNumFound());
        } finally {
            // Shut down in finally so the Solr cores are released even when a step fails.
            config.shutdown();
        }
    }
}
