package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIURI;

/**
 * The DTO class for specifying a search request to be submitted by a client to
 * the {@link SearchService}.
 * 
 */
public class SearchRequest implements Serializable {
    
    /**
     * A search term made of a free-text query, a URI, or both. Once constructed it is only changed
     * by the enclosing class while parsing URL parameters.
     */
    public static class Term implements Serializable {
        
        public static final long serialVersionUID = 1L;
        
        /**
         * The term query string
         */
        private String query;
        /**
         * The URI of the term
         */
        private EIURI uri;
        
        /**
         * Private constructor for serialization
         */
        private Term() {
        }
        
        /**
         * Constructs a term from its query and URI.
         */
        public Term(String query, EIURI uri) {
            // A term needs at least a query or a URI. A query, if given, must be non-empty. These
            // checks run only with assertions enabled.
            assert query != null || uri != null;
            assert query == null || query.length() > 0;
            
            this.query = query;
            this.uri = uri;
        }
        
        /**
         * Constructs a search term from its string representation.
         * 
         * @param query
         *            the search term
         */
        public Term(String query) {
            this(query, null);
        }
        
        /**
         * Constructs a search term from its URI.
         * 
         * @param uri
         *            the term URI
         */
        public Term(EIURI uri) {
            this(null, uri);
        }
        
        /**
         * Constructs a term from another.
         * 
         * @param term
         *            the term to clone
         */
        public Term(Term term) {
            // Copies the field references; the URI object is shared with the source term.
            this(term.query, term.uri);
        }
        
        /**
         * @return the term query (possibly <code>null</code>)
         */
        public String getQuery() {
            return query;
        }
        
        /**
         * @return the term URI (possibly <code>null</code>)
         */
        public EIURI getURI() {
            return uri;
        }
        
        /**
         * The URL parameters of this term, e.g. "q=cell" (the search logger stores it).
         */
        @Override
        public String toString() {
            return new SearchRequest(this).toURLParams();
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Term other = (Term) obj;
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            }
            else if (!query.equals(other.query)) {
                return false;
            }
            if (uri == null) {
                if (other.uri != null) {
                    return false;
                }
            }
            else if (!uri.equals(other.uri)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * A type constraint with optional datatype and object property constraints. Each property maps
     * to one value, and adding the same property again replaces its value.
     */
    public static class TypeBinding implements Serializable {
        
        public static final long serialVersionUID = 1L;
        
        /**
         * Type
         */
        private EIURI type;
        
        /**
         * Datatype property constraints
         */
        private Map<EIURI, String> datatypePropertyConstraints;
        
        /**
         * Object property constraints
         */
        private Map<EIURI, EIURI> objectPropertyConstraints;
        
        /**
         * Private constructor for serialization
         */
        private TypeBinding() {
        }
        
        /**
         * Constructs a type binding from the type URI.
         * 
         * @param type
         *            the type URI
         */
        public TypeBinding(EIURI type) {
            setType(type);
        }
        
        public EIURI getType() {
            return type;
        }
        
        public void setType(EIURI type) {
            // Only checked when assertions are enabled. The URL parser bypasses this setter and
            // may leave the type null.
            assert type != null;
            
            this.type = type;
        }
        
        /**
         * @return the set of datatype properties that apply to the type (empty
         *         if none)
         */
        public Set<EIURI> getDataTypeProperties() {
            if (datatypePropertyConstraints == null) {
                return Collections.emptySet();
            }
            // Returns the live key view of the map, so removing from it removes constraints from
            // this binding.
            return datatypePropertyConstraints.keySet();
        }
        
        /**
         * Adds a constraint for a datatype property of the type.
         * 
         * @param property
         *            the property's URI
         * @param value
         *            the constraint value of the property
         */
        public void addDataTypeProperty(EIURI property, String value) {
            // Null keys and values are rejected under assertions. Without assertions a null would
            // be stored, and toURLParams would print it as "null".
            assert property != null;
            assert value != null;
            
            // The map is created on the first add and entries are never removed here. A binding
            // with no datatype constraints therefore always holds null, never an empty map, which
            // keeps the null checks in equals and hashCode consistent.
            if (datatypePropertyConstraints == null) {
                datatypePropertyConstraints = new HashMap<EIURI, String>();
            }
            datatypePropertyConstraints.put(property, value);
        }
        
        /**
         * @param property
         *            the property to get
         * @return the constraint value of the property (<code>null</code> if the
         *         type has no constraint for the property)
         */
        public String getDataTypeProperty(EIURI property) {
            assert property != null;
            
            if (datatypePropertyConstraints == null) {
                return null;
            }
            else {
                return datatypePropertyConstraints.get(property);
            }
        }
        
        /**
         * @return the set of object properties that apply to the type (empty
         *         if none)
         */
        public Set<EIURI> getObjectProperties() {
            if (objectPropertyConstraints == null) {
                return Collections.emptySet();
            }
            return objectPropertyConstraints.keySet();
        }
        
        /**
         * Adds a constraint for an object property of the type.
         * 
         * @param property
         *            the property's URI
         * @param value
         *            the constraint value of the property
         */
        public void addObjectProperty(EIURI property, EIURI value) {
            assert property != null;
            assert value != null;
            
            // Created lazily for the same reason as the datatype map: no object constraints means
            // the field stays null.
            if (objectPropertyConstraints == null) {
                objectPropertyConstraints = new HashMap<EIURI, EIURI>();
            }
            objectPropertyConstraints.put(property, value);
        }
        
        /**
         * @param property
         *            the property to get
         * @return the constraint value of the property (<code>null</code> if the
         *         type has no constraint for the property)
         */
        public EIURI getObjectProperty(EIURI property) {
            assert property != null;
            
            if (objectPropertyConstraints == null) {
                return null;
            }
            else {
                return objectPropertyConstraints.get(property);
            }
        }
        
        /**
         * The URL parameters of this binding, e.g. "t=http://...", as in a request's.
         */
        @Override
        public String toString() {
            SearchRequest request = new SearchRequest();
            request.setBinding(this);
            return request.toURLParams();
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime
                    * result
                    + ((datatypePropertyConstraints == null) ? 0 : datatypePropertyConstraints.hashCode());
            result = prime
                    * result
                    + ((objectPropertyConstraints == null) ? 0 : objectPropertyConstraints.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TypeBinding other = (TypeBinding) obj;
            if (datatypePropertyConstraints == null) {
                if (other.datatypePropertyConstraints != null) {
                    return false;
                }
            }
            else if (!datatypePropertyConstraints.equals(other.datatypePropertyConstraints)) {
                return false;
            }
            if (objectPropertyConstraints == null) {
                if (other.objectPropertyConstraints != null) {
                    return false;
                }
            }
            else if (!objectPropertyConstraints.equals(other.objectPropertyConstraints)) {
                return false;
            }
            if (type == null) {
                if (other.type != null) {
                    return false;
                }
            }
            else if (!type.equals(other.type)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * The resource provider (a lab or core) a request is made about: its institution, its type and
     * its own URI, each possibly <code>null</code>.
     */
    public static class ResourceProvider implements Serializable {
        
        public static final long serialVersionUID = 1L;
        
        private EIURI institution;
        private EIURI type;
        private EIURI uri;
        
        /**
         * Private constructor for serialization
         */
        private ResourceProvider() {
        }
        
        public ResourceProvider(EIURI institution, EIURI type, EIURI uri) {
            this.institution = institution;
            this.type = type;
            this.uri = uri;
        }
        
        public EIURI getInstitution() {
            return institution;
        }
        
        public EIURI getType() {
            return type;
        }
        
        public EIURI getURI() {
            return uri;
        }
        
        @Override
        public String toString() {
            return "institution=" + institution + " type=" + type + " uri=" + uri;
        }
    }
    
    /**
     * The orders results can be sorted in: the index field sorted on and its direction.
     */
    public static enum SortOrder {
        
        /**
         * Best match first
         */
        RELEVANCY("score", false);
        
        private final String fieldName;
        private final boolean ascending;
        
        private SortOrder(String fieldName, boolean ascending) {
            this.fieldName = fieldName;
            this.ascending = ascending;
        }
        
        public String getFieldName() {
            return fieldName;
        }
        
        public boolean isAscending() {
            return ascending;
        }
    }
    
    public static final long serialVersionUID = 1L;
    public static final int DEFAULT_PAGE_SIZE = 10;
    
    /**
     * The data sets a request can be made against
     */
    public static enum DataSet {
        
        /**
         * EI resources
         */
        EI_RESOURCES,
        /**
         * NIF resources
         */
        NIF_RESOURCES,
        /**
         * Pubs
         */
        PUBS,
        /**
         * Genes
         */
        GENES
    }
    
    public final static DataSet DEFAULT_DATASET = DataSet.EI_RESOURCES;
    
    /**
     * URL parameter delimiter
     */
    private static final String PARAM_DELIMITER = "&";
    /**
     * Data set key
     */
    private static final String DATASET_KEY = "ds";
    /**
     * Query term key
     */
    private static final String QUERY_KEY = "q";
    /**
     * Query term URI key
     */
    private static final String URI_KEY = "uri";
    /**
     * Institution
     */
    private static final String INSTITUTION_KEY = "inst";
    /**
     * Type specifier key
     */
    private static final String TYPE_KEY = "t";
    /**
     * Datatype property key
     */
    private static final String DATATYPE_PROP_KEY = "dt_";
    /**
     * Object property key
     */
    private static final String OBJECT_PROP_KEY = "ob_";
    /**
     * Start result key
     */
    private static final String START_KEY = "start";
    /**
     * Max result key
     */
    private static final String MAX_KEY = "max";
    
    /**
     * The data set of this search request. Defaults to
     * {@link #DEFAULT_DATASET}.
     */
    private DataSet dataset = DEFAULT_DATASET;
    
    /**
     * The URI of the institution that should be matched, or <code>null</code>
     * if not constrained.
     */
    private EIURI institution;
    
    /**
     * Free-text and URI search terms
     */
    private Term term;
    
    /**
     * Type and property value restrictions
     */
    private TypeBinding binding;
    
    /**
     * The resource provider the request is about, or <code>null</code>
     */
    private ResourceProvider location;
    
    /**
     * The institutions of the resource providers the request is limited to, or <code>null</code>
     */
    private List<EIURI> providerInstitutionList;
    
    /**
     * The resource provider type (and its label) and the resource provider the request is limited
     * to, each possibly <code>null</code>
     */
    private EIURI providerType;
    private String providerTypeLabel;
    private EIURI providerURI;
    
    /**
     * The order of the results. It is not part of the URL parameters.
     */
    private SortOrder sortOrder = SortOrder.RELEVANCY;
    
    /**
     * The index of the first result requested (the first index is <code>0</code>
     * ). Defaults to <code>0</code>.
     */
    private int startIndex = 0;
    
    /**
     * The maximum number of results requested. Defaults to
     * {@value #DEFAULT_PAGE_SIZE}.
     */
    private int maxResults = DEFAULT_PAGE_SIZE;
    
    /**
     * Constructs a new request
     */
    public SearchRequest() {
    }
    
    /**
     * Constructs a new request from a search term
     */
    public SearchRequest(Term term) {
        this.term = term;
    }
    
    /**
     * Constructs a new request from a set of URL parameters
     */
    public SearchRequest(String urlParams) {
        // A null or empty string gives the same request as the no-argument constructor.
        if (urlParams != null && urlParams.length() > 0) {
            String[] params = urlParams.split(PARAM_DELIMITER);
            // Splits on "&"; the free-text values (the query and datatype property values) are
            // then decoded, as toURLParams escapes "%", "&" and "=" in them.
            paramLoop: for (String param : params) {
                String[] parts = param.split("=");
                // A piece with no "=", an empty value ("q=") or a second "=" ("q=a=b") is skipped
                // silently. This also drops the empty piece left by a leading "&".
                if (parts.length != 2) {
                    continue paramLoop;
                }
                
                // When a key repeats, the later value wins. This holds for q, uri, inst, t, start,
                // max and each property key, since the maps overwrite on put.
                if (parts[0].equals(QUERY_KEY)) {
                    if (term == null) {
                        // The private constructor skips the constructor assertions. A parsed term
                        // may therefore hold only a query or only a URI, whichever keys were
                        // present.
                        term = new Term();
                    }
                    term.query = decode(parts[1]);
                }
                else if (parts[0].equals(URI_KEY)) {
                    if (term == null) {
                        term = new Term();
                    }
                    EIURI uri = EIURI.create(parts[1]);
                    term.uri = uri;
                }
                else if (parts[0].equals(INSTITUTION_KEY)) {
                    EIURI uri = EIURI.create(parts[1]);
                    institution = uri;
                }
                else if (parts[0].equals(TYPE_KEY)) {
                    if (binding == null) {
                        // The type binding is built without a type, and its fields are set
                        // directly. A URL with only dt_ or ob_ keys gives a binding whose type is
                        // null, and toURLParams allows for that.
                        binding = new TypeBinding();
                    }
                    EIURI uri = EIURI.create(parts[1]);
                    binding.type = uri;
                }
                else if (parts[0].equals(START_KEY)) {
                    try {
                        // A start value that is not an integer is ignored and the previous value
                        // kept. A negative value is rejected only when assertions are enabled;
                        // otherwise it is stored.
                        setStartIndex(Integer.valueOf(parts[1]));
                    }
                    catch (NumberFormatException ex) {
                        // Ignore
                    }
                }
                else if (parts[0].equals(MAX_KEY)) {
                    try {
                        setMaxResults(Integer.valueOf(parts[1]));
                    }
                    catch (NumberFormatException ex) {
                        // Ignore
                    }
                }
                else if (parts[0].equals(DATASET_KEY)) {
                    // Matches the enum constant name, which is what toURLParams writes. An unknown
                    // name leaves the dataset unchanged, which is DEFAULT_DATASET unless an
                    // earlier ds key set it.
                    for (DataSet ds : DataSet.values()) {
                        if (ds.toString().equals(parts[1])) {
                            dataset = ds;
                            continue paramLoop;
                        }
                    }
                }
                else if (parts[0].startsWith(DATATYPE_PROP_KEY)) {
                    if (binding == null) {
                        binding = new TypeBinding();
                    }
                    String prop = parts[0].substring(DATATYPE_PROP_KEY.length());
                    EIURI uri = EIURI.create(prop);
                    binding.addDataTypeProperty(uri, decode(parts[1]));
                }
                else if (parts[0].startsWith(OBJECT_PROP_KEY)) {
                    if (binding == null) {
                        binding = new TypeBinding();
                    }
                    String prop = parts[0].substring(OBJECT_PROP_KEY.length());
                    EIURI propURI = EIURI.create(prop);
                    EIURI valueURI = EIURI.create(parts[1]);
                    binding.addObjectProperty(propURI, valueURI);
                }
            }
        }
    }
    
    public DataSet getDataset() {
        return dataset;
    }
    
    public void setDataset(DataSet dataset) {
        this.dataset = dataset;
    }
    
    public EIURI getInstitution() {
        return institution;
    }
    
    public void setInstitution(EIURI institution) {
        this.institution = institution;
    }
    
    public Term getTerm() {
        return term;
    }
    
    public void setTerm(Term term) {
        this.term = term;
    }
    
    public TypeBinding getBinding() {
        return binding;
    }
    
    public void setBinding(TypeBinding binding) {
        this.binding = binding;
    }
    
    public int getStartIndex() {
        return startIndex;
    }
    
    public void setStartIndex(int startIndex) {
        // Only checked when assertions are enabled; otherwise a negative index is stored as given.
        assert startIndex >= 0;
        this.startIndex = startIndex;
    }
    
    public int getMaxResults() {
        return maxResults;
    }
    
    public void setMaxResults(int maxResults) {
        // Zero is allowed. Only checked when assertions are enabled.
        assert maxResults >= 0;
        this.maxResults = maxResults;
    }
    
    public SortOrder getSortOrder() {
        return sortOrder;
    }
    
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    /**
     * @return the type of the binding, or <code>null</code> if there is no binding
     */
    public EIURI getBindingType() {
        return binding == null ? null : binding.getType();
    }
    
    public ResourceProvider getLocation() {
        return location;
    }
    
    public void setLocation(ResourceProvider location) {
        this.location = location;
    }
    
    public List<EIURI> getProviderInstitutionList() {
        return providerInstitutionList;
    }
    
    public void setProviderInstitutionList(List<EIURI> providerInstitutionList) {
        this.providerInstitutionList = providerInstitutionList;
    }
    
    public EIURI getProviderType() {
        return providerType;
    }
    
    public String getProviderTypeLabel() {
        return providerTypeLabel;
    }
    
    public void setProviderType(EIURI providerType, String providerTypeLabel) {
        this.providerType = providerType;
        this.providerTypeLabel = providerTypeLabel;
    }
    
    public EIURI getProviderURI() {
        return providerURI;
    }
    
    public void setProviderURI(EIURI providerURI) {
        this.providerURI = providerURI;
    }
    
    /**
     * Returns the set of URL parameters that represents this request.
     * 
     * @return the set of URL parameters that represents this request
     */
    public String toURLParams() {
        StringBuilder buf = new StringBuilder();
        if (term != null) {
            // An empty query is omitted; the parser would skip "q=" anyway.
            if (term.query != null && term.query.length() > 0) {
                buf.append(QUERY_KEY);
                buf.append("=");
                buf.append(encode(term.query));
            }
            if (term.uri != null) {
                if (buf.length() > 0) {
                    buf.append(PARAM_DELIMITER);
                }
                buf.append(URI_KEY);
                buf.append("=");
                buf.append(term.uri.toString());
            }
        }
        // Parameters equal to their defaults are left out: the default dataset, start 0 and max
        // 10. Parsing the result rebuilds an equal request. For example, query "cell" with start
        // 20 gives "q=cell&start=20".
        if (dataset != null && dataset != DEFAULT_DATASET) {
            if (buf.length() > 0) {
                buf.append(PARAM_DELIMITER);
            }
            buf.append(DATASET_KEY);
            buf.append("=");
            buf.append(dataset);
        }
        if (institution != null) {
            if (buf.length() > 0) {
                buf.append(PARAM_DELIMITER);
            }
            buf.append(INSTITUTION_KEY);
            buf.append("=");
            buf.append(institution.toString());
        }
        if (startIndex > 0) {
            if (buf.length() > 0) {
                buf.append(PARAM_DELIMITER);
            }
            buf.append(START_KEY);
            buf.append("=");
            buf.append(startIndex);
        }
        if (maxResults != DEFAULT_PAGE_SIZE) {
            if (buf.length() > 0) {
                buf.append(PARAM_DELIMITER);
            }
            buf.append(MAX_KEY);
            buf.append("=");
            buf.append(maxResults);
        }
        if (binding != null) {
            if (binding.type != null) {
                if (buf.length() > 0) {
                    buf.append(PARAM_DELIMITER);
                }
                buf.append(TYPE_KEY);
                buf.append("=");
                buf.append(binding.type.toString());
            }
            // These loops always prepend the delimiter, so a request with only properties yields a
            // string starting with "&". The parser ignores that empty first piece. Property order
            // follows HashMap iteration and may vary between runs.
            for (EIURI uri : binding.getDataTypeProperties()) {
                buf.append(PARAM_DELIMITER);
                buf.append(DATATYPE_PROP_KEY);
                buf.append(uri.toString());
                buf.append("=");
                buf.append(encode(binding.getDataTypeProperty(uri)));
            }
            for (EIURI uri : binding.getObjectProperties()) {
                buf.append(PARAM_DELIMITER);
                buf.append(OBJECT_PROP_KEY);
                buf.append(uri.toString());
                buf.append("=");
                buf.append(binding.getObjectProperty(uri));
            }
        }
        return buf.toString();
    }
    
    /**
     * Escapes "%", "&" and "=" in a free-text value of the URL parameters ("R&D" gives "R%26D").
     */
    private static String encode(String value) {
        return value == null ? null : value.replace("%", "%25").replace("&", "%26").replace("=", "%3D");
    }
    
    private static String decode(String value) {
        return value.replace("%3D", "=").replace("%26", "&").replace("%25", "%");
    }
    
    @Override
    public String toString() {
        // The string form is the URL parameter form, so it can be passed back to the String
        // constructor.
        return toURLParams();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((dataset != null && dataset != DEFAULT_DATASET) ? dataset.hashCode() : 0);
        result = prime * result + ((binding == null) ? 0 : binding.hashCode());
        result = prime * result + ((institution == null) ? 0 : institution.hashCode());
        result = prime * result + maxResults;
        result = prime * result + startIndex;
        result = prime * result + ((term == null) ? 0 : term.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        return equals(obj, false);
    }
    
    /**
     * With exceptStartIndex true, two requests that differ only in the page start compare equal.
     * hashCode still includes startIndex, so such equal requests can have different hash codes.
     */
    public boolean equals(Object obj, boolean exceptStartIndex) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SearchRequest other = (SearchRequest) obj;
        if (binding == null) {
            if (other.binding != null) {
                return false;
            }
        }
        else if (!binding.equals(other.binding)) {
            return false;
        }
        if (dataset == null) {
            if (other.dataset != null) {
                return false;
            }
        }
        else if (dataset != other.dataset) {
            // Enum constants are singletons, so identity comparison is enough.
            return false;
        }
        if (institution == null) {
            if (other.institution != null) {
                return false;
            }
        }
        else if (!institution.equals(other.institution)) {
            return false;
        }
        if (maxResults != other.maxResults) {
            return false;
        }
        if (!exceptStartIndex && startIndex != other.startIndex) {
            return false;
        }
        if (term == null) {
            if (other.term != null) {
                return false;
            }
        }
        else if (!term.equals(other.term)) {
            return false;
        }
        return true;
    }
}
