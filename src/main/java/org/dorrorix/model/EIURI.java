package org.dorrorix.model;

import java.io.Serializable;

/**
 * The URI of an ontology term or of a resource instance. Two EIURIs are equal when their URI
 * strings are equal. Kept GWT-translatable: it travels over RPC and is used by client code.
 */
public class EIURI implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The empty URI, used where a URI is optional and none was given.
     */
    public static final EIURI NULL_EIURI = new EIURI("");

    private String uri;

    /**
     * For GWT RPC and JSON mapping only; use create.
     */
    public EIURI() {
        this("");
    }

    private EIURI(String uri) {
        this.uri = uri;
    }

    /**
     * @throws IllegalArgumentException if uri is null
     */
    public static EIURI create(String uri) {
        // Rejecting null here is what lets equals and hashCode dereference uri without a check.
        if (uri == null) {
            throw new IllegalArgumentException("EIURI cannot be created from a null string");
        }
        return new EIURI(uri);
    }

    /**
     * The identifier of the resource, that is its whole URI string; the Solr indexes key their
     * documents by it.
     */
    public String getId() {
        return uri;
    }

    /**
     * Read by the JSON mapper of the ontology service client (the uri property).
     */
    private void setURI(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EIURI)) {
            return false;
        }
        // Exact, case-sensitive string comparison.
        return uri.equals(((EIURI) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
