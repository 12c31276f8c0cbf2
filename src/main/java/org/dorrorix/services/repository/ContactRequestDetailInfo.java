/*
 * Holds what a contact request concerns: the resource's URI and label and the requester's
 * free-text description. ContactBean keeps its resource only here, reading and writing URI and
 * label through the setters, and falls back to the description as the message body when it has no
 * text template. Equality and hashing cover all three fields, so two details match only when
 * resource and description both match.
 */
package org.dorrorix.services.repository;

import java.io.Serializable;

import org.dorrorix.model.EIURI;

/**
 * What a contact message is about: the resource (URI and label) and the requester's description of
 * the request.
 */
public class ContactRequestDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private EIURI resourceURI;
    private String resourceLabel;
    private String requestDescription;

    /**
     * Leaves all three fields null; ContactBean's protected no-argument constructor creates its
     * detail this way, and the resource can then be filled in through the setters.
     */
    protected ContactRequestDetailInfo() {
    }

    public ContactRequestDetailInfo(EIURI resourceURI, String resourceLabel,
            String requestDescription) {
        this.resourceURI = resourceURI;
        this.resourceLabel = resourceLabel;
        this.requestDescription = requestDescription;
    }

    public EIURI getResourceURI() {
        return resourceURI;
    }

    public void setResourceURI(EIURI resourceURI) {
        this.resourceURI = resourceURI;
    }

    public String getResourceLabel() {
        return resourceLabel;
    }

    public void setResourceLabel(String resourceLabel) {
        this.resourceLabel = resourceLabel;
    }

    /**
     * There is no setter, so the description can only be given through the three-argument
     * constructor.
     */
    public String getRequestDescription() {
        return requestDescription;
    }

    /**
     * Combines the three fields in declaration order with multiplier 31, a null field counting as
     * 0, which keeps the result consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((resourceURI == null) ? 0 : resourceURI.hashCode());
        result = prime * result + ((resourceLabel == null) ? 0 : resourceLabel.hashCode());
        result = prime * result
                + ((requestDescription == null) ? 0 : requestDescription.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // instance, even with identical fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ContactRequestDetailInfo other = (ContactRequestDetailInfo) obj;
        return eq(resourceURI, other.resourceURI) && eq(resourceLabel, other.resourceLabel)
                && eq(requestDescription, other.requestDescription);
    }

    /**
     * Null-tolerant field comparison: two nulls are equal, and a null never equals a non-null
     * value.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "ContactRequestDetailInfo [resourceURI=" + resourceURI + ", resourceLabel="
                + resourceLabel + ", requestDescription=" + requestDescription + "]";
    }
}
