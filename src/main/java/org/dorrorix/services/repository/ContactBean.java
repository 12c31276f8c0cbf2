package org.dorrorix.services.repository;

import java.io.Serializable;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.tributary.Person;

/**
 * A message from a requester to the contact of a resource. The resource (URI and label) is kept in
 * the request detail only, so the resource entity and the detail always agree.
 */
public abstract class ContactBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What the message is about. */
    public enum ResourceFacet {
        resource
    }

    static final String REQUESTOR_NAME = "%RequestorName%";
    static final String REQUESTOR_EMAIL = "%RequestorEmail%";
    static final String RESOURCE_LABEL = "%ResourceLabel%";
    static final String RESOURCE_URI = "%ResourceURI%";
    static final String SUBJECT = "%Subject%";

    protected boolean usesHtml = false;
    protected boolean noReply = false;
    protected String textTemplate;
    protected Person fromInfo;
    /* The central search application; resource links and image URLs are built from it */
    protected String centralSearchUrl;
    protected boolean testMode = false;
    private ContactRequestDetailInfo requestDetailInfo;
    private String subject;
    private ResourceFacet facet;
    private boolean sendCcToSender;

    /**
     * Starts with an empty detail so the resource accessors have one to read. The public
     * constructor stores the given detail as is, so it must not be null there.
     */
    protected ContactBean() {
        this.requestDetailInfo = new ContactRequestDetailInfo();
    }

    public ContactBean(Person fromInfo, ContactRequestDetailInfo requestDetailInfo,
            String subject, ResourceFacet facet, boolean sendCcToSender) {
        this.fromInfo = fromInfo;
        this.requestDetailInfo = requestDetailInfo;
        this.subject = subject;
        this.facet = facet;
        this.sendCcToSender = sendCcToSender;
    }

    public ContactRequestDetailInfo getRequestDetailInfo() {
        return requestDetailInfo;
    }

    public Person getFromInfo() {
        return fromInfo;
    }

    /**
     * Same field as getFromInfo.
     */
    public Person getRequester() {
        return fromInfo;
    }

    public void setRequester(Person requester) {
        this.fromInfo = requester;
    }

    public String getSubject() {
        return subject;
    }

    public ResourceFacet getFacet() {
        return facet;
    }

    public boolean sendsCcToSender() {
        return sendCcToSender;
    }

    public String getCentralSearchUrl() {
        return centralSearchUrl;
    }

    public void setCentralSearchUrl(String centralSearchUrl) {
        this.centralSearchUrl = centralSearchUrl;
    }

    /** Null while the request names no resource URI. */
    public EIEntity getResourceEntity() {
        if (requestDetailInfo.getResourceURI() == null) {
            return null;
        }
        return EIEntity.create(requestDetailInfo.getResourceURI(),
                requestDetailInfo.getResourceLabel());
    }

    /**
     * Writes into the stored detail object, so the detail passed to the constructor changes too.
     * The resource must not be null.
     */
    public void setResourceEntity(EIEntity resource) {
        requestDetailInfo.setResourceURI(resource.getURI());
        requestDetailInfo.setResourceLabel(resource.getLabel());
    }

    public EIURI getResourceURI() {
        return requestDetailInfo.getResourceURI();
    }

    public String getResourceLabel() {
        return requestDetailInfo.getResourceLabel();
    }

    public String getResourceID() {
        return getResourceURI() == null ? null : getResourceURI().getId();
    }

    public String getRequesterName() {
        return fromInfo == null ? null : fromInfo.getName();
    }

    public String getRequesterEmail() {
        return fromInfo == null ? null : fromInfo.getEmail();
    }

    public void setTextTemplate(String textTemplate) {
        this.textTemplate = textTemplate;
    }

    /** The text template with its placeholders filled in; without one, the request description. */
    public String getTextMessage() {
        // Without a template the description is returned unchanged, and placeholders in it are not
        // filled in.
        if (textTemplate == null) {
            return requestDetailInfo.getRequestDescription();
        }
        return performSubstitutions(textTemplate);
    }

    /** This bean has no HTML template: the HTML body is the text body. */
    public String getHtmlMessage(boolean disableLinks) {
        return getTextMessage();
    }

    /**
     * Fills in the requester's name and email, the resource's label and URI and the subject. Values
     * are inserted literally; a missing value gives "".
     */
    protected String performSubstitutions(String template) {
        // Replacements run in this order on the growing result, so an earlier value that contains
        // a later placeholder gets filled too. For example, a name containing "%Subject%" ends up
        // showing the subject.
        return template.replace(REQUESTOR_NAME, text(getRequesterName()))
                .replace(REQUESTOR_EMAIL, text(getRequesterEmail()))
                .replace(RESOURCE_LABEL, text(getResourceLabel()))
                .replace(RESOURCE_URI, text(getResourceURI()))
                .replace(SUBJECT, text(subject));
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The resource's page in the central search application, e.g. S#inst/uri=U for search URL S
     * and resource U (the history token the search application's instance links use).
     */
    protected StringBuffer buildResourceSearchUrl() {
        StringBuffer sb = new StringBuffer();
        // Without a search URL the link is relative, just "#inst/uri=U".
        if (centralSearchUrl != null) {
            sb.append(centralSearchUrl);
        }
        return sb.append("#inst/uri=").append(text(getResourceURI()));
    }

    /**
     * Only subject, detail, facet and the copy flag count. Two beans from different requesters
     * with equal details are equal. 1231/1237 are the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((subject == null) ? 0 : subject.hashCode());
        result = prime * result
                + ((requestDetailInfo == null) ? 0 : requestDetailInfo.hashCode());
        result = prime * result + ((facet == null) ? 0 : facet.hashCode());
        result = prime * result + (sendCcToSender ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so beans of different subclasses are never equal even with the same
        // fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ContactBean other = (ContactBean) obj;
        return (subject == null ? other.subject == null : subject.equals(other.subject))
                && (requestDetailInfo == null ? other.requestDetailInfo == null
                        : requestDetailInfo.equals(other.requestDetailInfo))
                && facet == other.facet && sendCcToSender == other.sendCcToSender;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [fromInfo=" + fromInfo + ", subject=" + subject
                + ", requestDetailInfo=" + requestDetailInfo + ", facet=" + facet + "]";
    }
}
