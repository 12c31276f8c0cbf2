package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.model.EIURI;

/**
 * This Data Transfer Object names a group of institutions of the node registry. It is written as
 * a <code>group</code> element inside <code>institutionGroups</code>. Built through
 * {@link InstitutionGroupConfigBuilder}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "group")
public final class InstitutionGroupConfig implements Serializable {

    private static final long serialVersionUID = -1769390575567124520L;

    @XmlAttribute(name = "displayName")
    private String displayName;

    /**
     * Kept as text, so the XML holds one plain URI per element.
     */
    @XmlElement(name = "institutionURI")
    private Set<String> institutionURIs;

    // empty public constructor required by JAXB
    public InstitutionGroupConfig() {
    }

    private InstitutionGroupConfig(String displayName, Set<String> institutionURIs) {
        this.displayName = displayName;
        this.institutionURIs = institutionURIs;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns a new set, never null; changing it does not change this group.
     */
    public Set<EIURI> getInstitutionURIs() {
        // Equals and hashCode both use this converted set, so they compare EIURI values, not the
        // raw strings.
        Set<EIURI> uris = new HashSet<EIURI>();
        if (institutionURIs != null) {
            for (String uri : institutionURIs) {
                uris.add(EIURI.create(uri));
            }
        }
        return uris;
    }

    /**
     * Null in gives null out.
     */
    public static InstitutionGroupConfig clone(InstitutionGroupConfig original) {
        if (original == null) {
            return null;
        }
        // The copy gets its own TreeSet, so adding to or removing from one set does not touch the
        // other; a null set stays null.
        return new InstitutionGroupConfig(original.displayName,
                original.institutionURIs == null ? null : new TreeSet<String>(original.institutionURIs));
    }

    public static class InstitutionGroupConfigBuilder {

        private final String nestedDisplayName;
        /**
         * A TreeSet keeps the URIs sorted by their text and drops duplicates, so the XML lists
         * them in a stable order.
         */
        private final Set<String> nestedInstitutionURIs = new TreeSet<String>();

        /**
         * A null display name becomes {@link NodeInfoConstantsGwt#GROUP_UNKNOWN}; a null set gives an
         * empty group. The URIs are copied.
         */
        public InstitutionGroupConfigBuilder(String displayName, Set<EIURI> institutionURIs) {
            this.nestedDisplayName = displayName != null ? displayName : NodeInfoConstantsGwt.GROUP_UNKNOWN;
            if (institutionURIs != null) {
                for (EIURI uri : institutionURIs) {
                    // The set must not contain null, since toString is called on each element.
                    nestedInstitutionURIs.add(uri.toString());
                }
            }
        }

        public InstitutionGroupConfig build() {
            // Each build gets a fresh TreeSet, so built groups do not share the builder's set or
            // each other's.
            return new InstitutionGroupConfig(nestedDisplayName, new TreeSet<String>(nestedInstitutionURIs));
        }
    }

    /**
     * A group without URIs equals the same-named group with an empty set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InstitutionGroupConfig that = (InstitutionGroupConfig) o;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
            return false;
        }
        return getInstitutionURIs().equals(that.getInstitutionURIs());
    }

    @Override
    public int hashCode() {
        int result = displayName != null ? displayName.hashCode() : 0;
        // Built from the same converted set as equals, so equal groups get the same hash.
        return 31 * result + getInstitutionURIs().hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder().append("InstitutionGroupConfig{").append("displayName='").append(displayName)
                .append('\'').append(", institutionURIs=").append(institutionURIs).append('}').toString();
    }
}
