package org.dorrorix.model;

import java.io.Serializable;

/**
 * A URI with its display label. Entities are equal when their URIs are equal, whatever their
 * labels, so an entity found under another label (for example a capitalized one) still matches.
 */
public class EIEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Its URI is EIURI.NULL_EIURI. The no-argument constructor builds an entity equal to it.
     */
    public static final EIEntity NULL_ENTITY = new EIEntity(EIURI.NULL_EIURI, "");

    private EIURI uri;
    private String label;

    /**
     * For GWT RPC and JSON mapping only; use create.
     */
    public EIEntity() {
        this(EIURI.NULL_EIURI, "");
    }

    private EIEntity(EIURI uri, String label) {
        this.uri = uri;
        this.label = label;
    }

    public static EIEntity create(EIURI uri, String label) {
        return new EIEntity(uri, label);
    }

    /**
     * EIURI.create throws IllegalArgumentException for a null uri string.
     */
    public static EIEntity create(String uri, String label) {
        return new EIEntity(EIURI.create(uri), label);
    }

    public EIURI getURI() {
        return uri;
    }

    public void setURI(EIURI uri) {
        this.uri = uri;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The URI string (also what the request loggers store for instance types).
     */
    @Override
    public String toString() {
        // Prints "null" when the URI is null.
        return String.valueOf(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EIEntity)) {
            return false;
        }
        EIURI other = ((EIEntity) o).uri;
        // Labels are ignored, so re-labelling an entity does not change which map key or set
        // member it matches.
        return uri == null ? other == null : uri.equals(other);
    }

    @Override
    public int hashCode() {
        // Uses the URI's hash only, consistent with equals.
        return uri == null ? 0 : uri.hashCode();
    }
}
