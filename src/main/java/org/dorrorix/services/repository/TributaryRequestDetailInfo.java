/*
 * Extends the basic contact request details with free-text additional information and two
 * agreement flags, one for citing and one for sharing. The full constructor turns null arguments
 * into "" and false. The three-argument constructor leaves all three fields null. equals, hashCode
 * and toString cover only these three extra fields.
 */
package org.dorrorix.services.repository;

import java.io.Serializable;

import org.dorrorix.model.EIURI;

/**
 * Serializable so it can be stored along with the serializable TributaryBean that holds it.
 */
public class TributaryRequestDetailInfo extends ContactRequestDetailInfo 
        implements Serializable {
    private static final long serialVersionUID = 8839341694680745885L;
    private String additionalInfo;
    private Boolean agreeToCite;
    private Boolean agreeToShare;
    
    /**
     * The protected no-argument constructor sets empty and false defaults so the three fields
     * start non-null.
     */
    protected TributaryRequestDetailInfo() {
        super();
        additionalInfo = "";
        agreeToCite = false;
        agreeToShare = false;
    }

    public TributaryRequestDetailInfo(EIURI resourceURI, String resourceLabel, 
            String requestDescription) {
        // Leaves additionalInfo and both flags null, so agreesToCite and agreesToShare return null
        // for objects built this way.
        super(resourceURI, resourceLabel, requestDescription);
    }

    public TributaryRequestDetailInfo(EIURI resourceURI, String resourceLabel, 
            String requestDescription, String additionalInfo, 
            Boolean agreeToCite, Boolean agreeToShare) {
        super(resourceURI, resourceLabel, requestDescription);
        // Nulls become "" or false, so values from this constructor are always non-null.
        this.additionalInfo = (additionalInfo == null) ? "" : additionalInfo;
        this.agreeToCite = (agreeToCite == null) ? false : agreeToCite;
        this.agreeToShare = (agreeToShare == null) ? false : agreeToShare;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
    
    public Boolean agreesToCite() {
        return agreeToCite;
    }
    
    public Boolean agreesToShare() {
        return agreeToShare;
    }
    
    @Override
    public int hashCode() {
        // Only the three extra fields are hashed, not the resource or description held by the
        // parent.
        final int prime = 31;
        int result = 1;
        result = 
                prime * result + 
                ((additionalInfo == null) ? 0 : additionalInfo.hashCode());
        result = prime * result + 
                ((agreeToCite == null) ? 0 : agreeToCite.hashCode());
        result = prime * result + 
                ((agreeToShare == null) ? 0 : agreeToShare.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The resource URI, label and description are not compared, so two requests for different
        // resources with the same extra fields are equal.
        TributaryRequestDetailInfo other = (TributaryRequestDetailInfo) obj;
        if (additionalInfo == null) {
            if (other.additionalInfo != null)
                return false;
        } else if (!additionalInfo.equals(other.additionalInfo))
            return false;
        if (agreeToCite == null) {
            if (other.agreeToCite != null)
                return false;
        } else if (!agreeToCite.equals(other.agreeToCite))
            return false;
        if (agreeToShare == null) {
            if (other.agreeToShare != null)
                return false;
        } else if (!agreeToShare.equals(other.agreeToShare))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return "TributaryRequestDetailInfo [additionalInfo=" + additionalInfo
                + ", agreeToCite=" + agreeToCite + ", agreeToShare="
                + agreeToShare + "]";
    }

}
