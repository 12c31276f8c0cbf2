/*
 * Base for serializable Tributary objects that carry their own URI and label. Only the two
 * annotated fields take part in XML binding, and equality and hashing use exactly those two
 * values.
 */
package org.dorrorix.services.tributary;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.dorrorix.model.EIURI;

/**
 * Base of the Tributary objects: an object's own URI and label (both may be null).
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Abstract implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With access type NONE only annotated fields are bound; the package-level adapter writes this
     * EIURI as its URI string.
     */
    @XmlElement
    private EIURI uri;
    @XmlElement
    private String label;

    /**
     * Leaves both fields null, for subclasses and for XML unmarshalling.
     */
    protected Abstract() {
    }

    protected Abstract(EIURI uri, String label) {
        this.uri = uri;
        this.label = label;
    }

    public EIURI getUri() {
        return uri;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Objects of different subclasses are never equal, even when URI and label match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Abstract other = (Abstract) obj;
        return (uri == null ? other.uri == null : uri.equals(other.uri))
                && (label == null ? other.label == null : label.equals(other.label));
    }
}
