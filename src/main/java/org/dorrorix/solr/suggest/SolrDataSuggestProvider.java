package org.dorrorix.solr.suggest;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.parser.QueryParser;

/**
 * Finds, in the DataSuggest core written by {@link SolrDataSuggestIndexer}, the ontology classes
 * whose label or synonym occurs in a free-text query, and their other names, to widen the query.
 */
public class SolrDataSuggestProvider {

    private final SolrServer solrServer;

    /**
     * @param solrServer the DataSuggest core
     */
    public SolrDataSuggestProvider(SolrServer solrServer) {
        this.solrServer = solrServer;
    }

    /**
     * @return the URIs (at most max) of the classes whose label or synonym is a run of words of
     *         the query text, e.g. "mouse" in "mouse antibody"
     */
    public Set<String> extractURIs(String queryText, int max) throws IOException {
        Set<String> uris = new LinkedHashSet<String>();
        String[] words = queryText.toLowerCase().trim().split("\\s+");
        StringBuilder phrases = new StringBuilder();
        // Every run of consecutive words becomes one quoted phrase, so n words give n(n+1)/2
        // phrases: "mouse antibody" gives "mouse", "mouse antibody" and "antibody".
        for (int start = 0; start < words.length; start++) {
            StringBuilder phrase = new StringBuilder();
            for (int end = start; end < words.length; end++) {
                phrase.append(end > start ? " " : "").append(words[end]);
                // Escaping keeps query syntax characters in the user's text literal inside each
                // phrase.
                phrases.append(phrases.length() > 0 ? " OR " : "").append('"')
                        .append(QueryParser.escape(phrase.toString())).append('"');
            }
        }
        if (phrases.length() == 0) {
            return uris;
        }
        // Instances are excluded, and the same phrase list is matched against both the label and
        // the synonym field.
        SolrQuery query = new SolrQuery("entity_is_instance:false AND (entity_label:(" + phrases
                + ") OR entity_synonym:(" + phrases + "))");
        // At most max documents are read; the set keeps Solr's result order and drops repeated
        // URIs.
        query.setRows(max);
        for (SolrDocument doc : query(query)) {
            uris.add((String) doc.getFieldValue("entity_uri"));
        }
        return uris;
    }

    /**
     * @return the labels and synonyms (at most max) of the classes that the query text does not
     *         already hold
     */
    public Set<String> extractSynonymText(String queryText, Set<String> uris, int max) throws IOException {
        Set<String> synonyms = new LinkedHashSet<String>();
        if (uris.isEmpty()) {
            return synonyms;
        }
        StringBuilder uriList = new StringBuilder();
        for (String uri : uris) {
            uriList.append(uriList.length() > 0 ? " OR " : "").append('"').append(QueryParser.escape(uri)).append('"');
        }
        SolrQuery query = new SolrQuery("entity_uri:(" + uriList + ")");
        // Rows is the URI count, which allows one document per URI.
        query.setRows(uris.size());
        String text = queryText.toLowerCase();
        for (SolrDocument doc : query(query)) {
            // The label comes first, then the synonyms; the set drops a synonym that equals the
            // label.
            Set<Object> names = new LinkedHashSet<Object>();
            names.add(doc.getFieldValue("entity_label"));
            Collection<Object> docSynonyms = doc.getFieldValues("entity_synonym");
            if (docSynonyms != null) {
                names.addAll(docSynonyms);
            }
            for (Object name : names) {
                // Max caps the total across all documents, not per class; names already contained
                // in the lowercased query text are skipped.
                if (name != null && !text.contains((String) name) && synonyms.size() < max) {
                    synonyms.add((String) name);
                }
            }
        }
        return synonyms;
    }

    /**
     * SolrServerException is rethrown as IOException carrying the query string, so callers handle
     * one exception type.
     */
    private Collection<SolrDocument> query(SolrQuery query) throws IOException {
        try {
            return solrServer.query(query).getResults();
        } catch (SolrServerException e) {
            throw new IOException("DataSuggest query failed: " + query.getQuery(), e);
        }
    }
}
