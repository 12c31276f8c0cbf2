/*
 * Holds one institution's URI, label and harvest figures as a JAXB-bound value, keeping the URI as
 * text and building an EIURI only when it is read. updateHarvestInfo and clone return new objects
 * through the private all-fields constructor rather than changing the receiver. compareTo orders
 * by URI then label only, while equals and hashCode cover all five fields, so two configs can
 * compare as 0 without being equal.
 */
package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.model.EIURI;

/**
 * This Data Transfer Object describes one institution of a node: its URI, its label and what the
 * last harvest of its data found. It is written as an <code>institution</code> element inside a
 * node's <code>institutionList</code>. Updates return copies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "institution")
public final class InstitutionConfig implements Serializable, Comparable<InstitutionConfig> {

    private static final long serialVersionUID = 4630177204915893106L;

    /**
     * Kept as text, so the XML holds the plain URI.
     */
    @XmlAttribute(name = "URI")
    private String institutionURI;

    /**
     * Optional element: JAXB leaves it out of the XML when the field is null.
     */
    @XmlElement(required = false)
    private String label;

    /**
     * An Integer rather than int, so a missing harvest size stays null instead of reading as 0.
     */
    @XmlElement(required = false)
    private Integer lastHarvestSize;

    @XmlElement(required = false)
    private String lastHarvestDate;

    @XmlElement(required = false)
    private String lastIndexDate;

    // empty public constructor required by JAXB
    public InstitutionConfig() {
    }

    /**
     * Only updateHarvestInfo and clone call this; it stores each value as given, with no null
     * checks.
     */
    private InstitutionConfig(String institutionURI,
                              String label,
                              Integer lastHarvestSize,
                              String lastHarvestDate,
                              String lastIndexDate) {
        this.institutionURI = institutionURI;
        this.label = label;
        this.lastHarvestSize = lastHarvestSize;
        this.lastHarvestDate = lastHarvestDate;
        this.lastIndexDate = lastIndexDate;
    }

    /**
     * Null when no URI was set.
     */
    public EIURI getInstitutionURI() {
        // Builds the EIURI from the stored text on each call; the null check keeps EIURI.create
        // from seeing null.
        return institutionURI == null ? null : EIURI.create(institutionURI);
    }

    public String getLabel() {
        return label;
    }

    public Integer getLastHarvestSize() {
        return lastHarvestSize;
    }

    public String getLastHarvestDate() {
        return lastHarvestDate;
    }

    public String getLastIndexDate() {
        return lastIndexDate;
    }

    /**
     * @return a copy holding the given harvest information; this config is left unchanged
     */
    public InstitutionConfig updateHarvestInfo(Integer lastHarvestSize, String lastHarvestDate, String lastIndexDate) {
        // All three harvest values are replaced, so passing null for one clears it in the copy;
        // URI and label carry over.
        return new InstitutionConfig(institutionURI, label, lastHarvestSize, lastHarvestDate, lastIndexDate);
    }

    /**
     * Null in gives null out.
     */
    public static InstitutionConfig clone(InstitutionConfig original) {
        if (original == null) {
            return null;
        }
        // Sharing the field values is enough for an independent copy, since String and Integer are
        // immutable.
        return new InstitutionConfig(original.institutionURI, original.label, original.lastHarvestSize,
                                     original.lastHarvestDate, original.lastIndexDate);
    }

    /**
     * Orders by URI, then by label; a missing value sorts first.
     */
    @Override
    public int compareTo(InstitutionConfig other) {
        // other must not be null: reading other.institutionURI would throw NullPointerException.
        int result = compare(institutionURI, other.institutionURI);
        return result != 0 ? result : compare(label, other.label);
    }

    private static int compare(String a, String b) {
        if (a == null) {
            // For example, compare(null, "x") is -1, and compare("b", "a") is positive from
            // String.compareTo.
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so the getClass test accepts the same objects as instanceof would.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InstitutionConfig that = (InstitutionConfig) o;
        return same(institutionURI, that.institutionURI) && same(label, that.label)
               && same(lastHarvestSize, that.lastHarvestSize) && same(lastHarvestDate, that.lastHarvestDate)
               && same(lastIndexDate, that.lastIndexDate);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, with 0 for each null one, so equal configs get
        // equal hashes.
        int result = institutionURI != null ? institutionURI.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (lastHarvestSize != null ? lastHarvestSize.hashCode() : 0);
        result = 31 * result + (lastHarvestDate != null ? lastHarvestDate.hashCode() : 0);
        result = 31 * result + (lastIndexDate != null ? lastIndexDate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("InstitutionConfig{").append("institutionURI='").append(institutionURI)
                .append('\'').append(", label='").append(label).append('\'').append(", lastHarvestSize=")
                .append(lastHarvestSize).append(", lastHarvestDate='").append(lastHarvestDate).append('\'')
                .append(", lastIndexDate='").append(lastIndexDate).append('\'').append('}').toString();
    }
}
