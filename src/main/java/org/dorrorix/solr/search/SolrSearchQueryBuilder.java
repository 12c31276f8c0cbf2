package org.dorrorix.solr.search;

import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;

/**
 * Builds the query sent to the Search core for a request: the free text (in the label, type label
 * and property value fields), widened by the classes and synonyms found in it, or the term URI
 * (the resource itself, or resources of that type); limited to the bound type (asserted or
 * inferred) and to the institution. A request without term or limits matches everything.
 */
public class SolrSearchQueryBuilder {

    private static final String[] TEXT_FIELDS = { "label", "asserted_type_label", "object_property_fields",
            "datatype_property_fields" };

    /**
     * The term becomes one required group whose clauses are all optional, so a document must match
     * at least one of them. When the term has free text, both extracted sets are iterated, so they
     * must not be null then.
     */
    public Query createQuery(Set<String> extractedURIs, Set<String> extractedSynonyms, SearchRequest request)
            throws ParseException {
        BooleanQuery query = new BooleanQuery();
        SearchRequest.Term term = request.getTerm();
        if (term != null) {
            BooleanQuery termQuery = new BooleanQuery();
            if (term.getQuery() != null) {
                termQuery.add(parseText(term.getQuery()), Occur.SHOULD);
                for (String synonym : extractedSynonyms) {
                    termQuery.add(parseText(synonym), Occur.SHOULD);
                }
                for (String uri : extractedURIs) {
                    addTypeClauses(termQuery, uri);
                }
            }
            if (term.getURI() != null) {
                // The URI matches the resource itself and any resource typed by it.
                termQuery.add(new TermQuery(new Term("uri", term.getURI().toString())), Occur.SHOULD);
                addTypeClauses(termQuery, term.getURI().toString());
            }
            query.add(termQuery, Occur.MUST);
        }
        EIURI type = request.getBindingType();
        if (type != null) {
            // The bound type is a separate required group, so it narrows the term match instead of
            // widening it.
            BooleanQuery typeQuery = new BooleanQuery();
            addTypeClauses(typeQuery, type.toString());
            query.add(typeQuery, Occur.MUST);
        }
        if (request.getInstitution() != null) {
            query.add(new TermQuery(new Term("institution_uri", request.getInstitution().toString())), Occur.MUST);
        }
        // A BooleanQuery without clauses matches no document, so a request with no term, bound
        // type or institution gets a match-all query instead.
        return query.clauses().isEmpty() ? new MatchAllDocsQuery() : query;
    }

    private static void addTypeClauses(BooleanQuery query, String typeUri) {
        query.add(new TermQuery(new Term("asserted_type_uri", typeUri)), Occur.SHOULD);
        query.add(new TermQuery(new Term("inferred_type_uri", typeUri)), Occur.SHOULD);
    }

    private static Query parseText(String text) throws ParseException {
        MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_47, TEXT_FIELDS,
                new StandardAnalyzer(Version.LUCENE_47, CharArraySet.EMPTY_SET));
        // Escaping makes operator characters literal, so the text adds no field names, wildcards
        // or boolean syntax. For example, "C++ (mouse)" is searched as the words c and mouse, in
        // any of TEXT_FIELDS.
        return parser.parse(QueryParser.escape(text));
    }
}
