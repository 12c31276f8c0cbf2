/*
 * Builds the plain-text and HTML email bodies for a Tributary resource request by filling
 * placeholders in optional templates. When a template is set, performSubstitutions first runs the
 * parent's substitutions and then replaces this class's placeholders. Link placeholders come from
 * buildLink, and response links come from either an explicit responseLink or tributaryHostUrl plus
 * conversationId. Text output is built with links disabled and without escaping, while HTML output
 * escapes the lab name and the optional-info values. The host, conversation, content-site and
 * more-info settings have to be set before rendering, or the built URLs contain the text "null".
 */
package org.dorrorix.services.repository;

import java.io.Serializable;

import org.dorrorix.services.tributary.Person;

/**
 * Contact bean for a Tributary request, rendered from text and html templates.
 */
public class TributaryBean extends ContactBean implements Serializable {
    private static final long serialVersionUID = -7574223207410313756L;
    /**
     * Each placeholder, percent signs included, is matched as literal text by String.replace. They
     * are package-private so other classes in this package can refer to them.
     */
    static final String LAB_NAME = "%LabName%";
    static final String IMAGE_HOST = "%imageHost%";
    static final String RESOURCE_LINK = "%RequestedResourceLink%";
    static final String OPTIONAL_INFO = "%OptionalRequestorInfo%";
    static final String RESPONSE_LINK_YES = "%ResponseLinkYes%";
    static final String RESPONSE_LINK_NO = "%ResponseLinkNo%";
    static final String RESPONSE_LINK_MAYBE = "%ResponseLinkMaybe%";
    static final String HEADER_IMAGE_URL = "%HeaderImage%";
    static final String CONTENT_SITE_LINK = "%ContentSiteLink%";
    static final String MORE_INFO = "%MoreInfo%";
    /**
     * Only read and written through its accessors; the image path that is substituted comes from
     * buildImageSrc instead.
     */
    private String imageSource;
    /* The tributary host for this deployment */
    private String tributaryHostUrl;

    /* Page appended to the content site url for the "more info" link */
    private String moreInfoPage;

    /* Tributary Conversation ID */
    private String conversationId;

    /* set by setResponseLink */
    protected String responseLink = null;

    /**
     * Used as the raw %HeaderImage% value, as both target and label of %ContentSite%, as the
     * target of %ContentSiteLink%, and as the base of the more-info link.
     */
    protected String contentSiteUrl;

    /**
     * When null, getHtmlMessage sends the escaped request description in place of a rendered
     * template.
     */
    private String htmlTemplate;

    /**
     * Every constructor sets usesHtml and noReply after super returns, so this class's settings
     * take effect after the parent constructor has run.
     */
    public TributaryBean() {
        super();
        this.usesHtml = true;
        noReply = true;
    }

    public TributaryBean(Person fromInfo, 
            TributaryRequestDetailInfo requestDetailInfo, String subject) {
        // Uses the resource facet and does not copy the sender.
        super(fromInfo, requestDetailInfo, subject, ResourceFacet.resource, 
                false);
        this.usesHtml = true;
        noReply = true;
    }

    public TributaryBean(Person fromInfo, 
            TributaryRequestDetailInfo requestDetailInfo, String subject, 
            boolean sendCcToSender) {
        super(fromInfo, requestDetailInfo, subject, ResourceFacet.resource, 
                sendCcToSender);
        this.usesHtml = true;
        noReply = true;
    }

    public void setHtmlTemplate(String htmlTemplate) {
        this.htmlTemplate = htmlTemplate;
    }

    @Override
    public void setTextTemplate(String textTemplate) {
        this.textTemplate = textTemplate;
    }

    @Override
    public String getTextMessage() {
        // With no text template, the raw request description is returned with no substitution at
        // all.
        if (textTemplate == null) {
            return super.getRequestDetailInfo().getRequestDescription();
        }
        // Passing true makes response and resource links collapse to their labels; the
        // content-site and more-info links ignore this flag because they always pass false to
        // buildLink.
        String textEmail = performSubstitutions(textTemplate, true, false);
        return textEmail;
    }

    @Override
    public String getHtmlMessage(boolean disableLinks) {
        if (htmlTemplate == null) {
            // Escaped here because, without a template, the description goes into the HTML body
            // directly.
            return escapeHtml(
                    super.getRequestDetailInfo().getRequestDescription());
        }
        String htmlEmail = performSubstitutions(htmlTemplate, disableLinks, 
                true);
        return htmlEmail;
    }

    /**
     * Runs the parent's substitutions first, then this class's placeholders in a fixed order. Each
     * placeholder is replaced only if present, and every value is inserted literally.
     */
    private String performSubstitutions(String template, boolean disableLinks, 
            boolean isHtml) {
        // Returns before the parent is called, so a null template never reaches the parent.
        if (template == null) {
            return null;
        }
        // Because the parent runs first, any of this class's placeholders that appear inside text
        // the parent inserted are replaced as well.
        String stringToChange = super.performSubstitutions(template);
        if (stringToChange.contains(IMAGE_HOST)) {
            stringToChange = stringToChange.replace(IMAGE_HOST, 
                    buildImageSrc());
        }
        if (stringToChange.contains(LAB_NAME)) {
            // Escaped only for HTML; getLabName must be non-null when the template contains the
            // placeholder, since replace rejects a null replacement.
            stringToChange = stringToChange.replace(LAB_NAME, 
                    isHtml ? escapeHtml(fromInfo.getLabName()) 
                            : fromInfo.getLabName());
        }
        if (stringToChange.contains(HEADER_IMAGE_URL)) {
            // The URL itself is inserted with no anchor, so contentSiteUrl must be non-null
            // whenever the template uses this placeholder.
            stringToChange = stringToChange.replace(HEADER_IMAGE_URL, 
                    contentSiteUrl);
        } 
        if (stringToChange.contains("%ContentSite%")) {
            stringToChange = stringToChange.replace("%ContentSite%", 
                    buildLink(false, contentSiteUrl, contentSiteUrl, true));
        } 
        if (stringToChange.contains(CONTENT_SITE_LINK)) {
            stringToChange = stringToChange.replace(CONTENT_SITE_LINK, 
                    buildLink(false, contentSiteUrl, "eagle-i Network", true));
        }
        if (stringToChange.contains(MORE_INFO)) {
            // The page is joined with a single slash; for example, contentSiteUrl "site" and
            // moreInfoPage "faq" produce the target "site/faq".
            stringToChange = stringToChange.replace(MORE_INFO, 
                    buildLink(false, contentSiteUrl + "/" + moreInfoPage, 
                            "click here", true));
        } 

        // The answer word is the link label, and its lowercase form becomes the answer query
        // value.
        if (stringToChange.contains(RESPONSE_LINK_YES)) {
            String replacement = buildResponseLink(disableLinks, "Yes");
            stringToChange = stringToChange.replace(RESPONSE_LINK_YES, 
                    replacement == null ? "" : replacement);
        } 
        if (stringToChange.contains(RESPONSE_LINK_NO)) {
            String replacement = buildResponseLink(disableLinks, "No");
            stringToChange = stringToChange.replace(RESPONSE_LINK_NO, 
                replacement == null ? "" : replacement);
        } 
        if (stringToChange.contains(RESPONSE_LINK_MAYBE)) {
            String replacement = buildResponseLink(disableLinks, "Maybe");
            stringToChange = stringToChange.replace(RESPONSE_LINK_MAYBE, 
                    replacement == null ? "" : replacement);
        }
        if (stringToChange.contains(RESOURCE_LINK)) {
            // The label is the request's resource label, and the target comes from the inherited
            // buildResourceSearchUrl.
            stringToChange = stringToChange.replace(RESOURCE_LINK, 
                        buildResourceLink(disableLinks));
        }
        if (stringToChange.contains(OPTIONAL_INFO)) {
            // Expands to a list of only the requester fields that are non-empty.
            stringToChange = stringToChange.replace(OPTIONAL_INFO, 
                        buildOptionalInfo(isHtml));
        }
        return stringToChange;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * Return the {@link #tributaryHostUrl}
     * 
     * @return {@link #tributaryHostUrl}
     */
    public final String getTributaryHostUrl() {
        return tributaryHostUrl;
    }

    /**
     * Set the {@link #tributaryHostUrl}
     * 
     * @param tributaryHostUrl
     */
    public final void setTributaryHostUrl(String tributaryHostUrl) {
        this.tributaryHostUrl = tributaryHostUrl;
    }

    /**
     * Return the {@link #moreInfoPage}
     * 
     * @return {@link #moreInfoPage}
     */
    public final String getMoreInfoPage() {
        return moreInfoPage;
    }

    /**
     * Set the {@link #moreInfoPage}
     * 
     * @param moreInfoPage
     */
    public final void setMoreInfoPage(String moreInfoPage) {
        this.moreInfoPage = moreInfoPage;
    }

    /**
     * Return the {@link #conversationId}
     * 
     * @return {@link #conversationId}
     */
    public final String getConversationId() {
        return conversationId;
    }

    /**
     * Set the {@link #conversationId}
     * 
     * @param conversationId
     */
    public final void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getInstitutionName() {
        return fromInfo.getInstitutionName();
    }

    public boolean getAgreesToCite() {
        return ((TributaryRequestDetailInfo) getRequestDetailInfo()).
                agreesToCite();
    }

    public String getLabName() {
        return fromInfo.getLabName();
    }

    public String getTitle() {
        return getFromInfo().getTitle();
    }

    public String getInstitutionType() {
        return fromInfo.getInstitutionType();
    }

    public void setResponseLink(String responseLink) {
        this.responseLink = responseLink;
    }

    /**
     * Without responseLink, the URL is tributaryHostUrl + "/app/conversations?conversationId=" +
     * conversationId; for id 42 and "Maybe", it ends in "?conversationId=42&answer=maybe". Because
     * "&answer=" is always appended, a custom responseLink must already contain a query string.
     */
    protected String buildResponseLink(boolean disableLinks, String response) {
        StringBuffer href = new StringBuffer();
        if (responseLink == null) {
            href.append(tributaryHostUrl).append("/app").append("/");
            href.append("conversations");
            href.append("?").append("conversationId");
            href.append("=").append(conversationId);
        } else {
            href.append(responseLink);
        }
        href.append("&answer=").append(response.toLowerCase());
        return buildLink(disableLinks, href.toString(), response);
    }

    private String buildResourceLink(boolean disableLinks) {
        StringBuffer href = buildResourceSearchUrl();
        return buildLink(disableLinks, href.toString(), 
                getRequestDetailInfo().getResourceLabel());
    }

    /**
     * Same as the four-argument form, but without opening a new window.
     */
    private String buildLink(boolean disableLinks, String hrefString, 
            String label) {
        return buildLink(disableLinks, hrefString, label, false);
    }

    private String buildLink(boolean disableLinks, String hrefString, 
            String label, boolean newTarget) {
        StringBuffer sb = new StringBuffer();
        // Neither href nor label is escaped here, so callers pass values that are already suitable
        // for HTML.
        if (!disableLinks) {
            sb.append("<a href=\"");
            sb.append(hrefString).append("\"");
            if (newTarget) {
                sb.append(" target=\"_blank\" ");
            }
            sb.append(">");
            sb.append(label);
            sb.append("</a>");
        } else {
            sb.append(label);
        }
        return sb.toString();
    }

    public String buildImageSrc() {
        StringBuffer sb = new StringBuffer(centralSearchUrl);
        int colon = sb.indexOf(":");
        if (sb.subSequence(0, colon) != "https") {
            sb.replace(0, colon, "https");
        }
        // Cuts at the first /central after the host and drops the rest of the path.
        int lastSlash = sb.indexOf("/central", sb.indexOf("://") + 3);
        if (lastSlash != -1) {
            sb.replace(lastSlash, sb.length(), "/tributary/");
        } else {
            sb.append("/tributary/");
        }
        sb.append("images/");
        return sb.toString();
    }

    /**
     * Fields are appended in a fixed order and empty ones are skipped, so a requester with no
     * details yields an empty string.
     */
    private String buildOptionalInfo(boolean isHtml) {
        StringBuffer sb = new StringBuffer();
        sb = addField(sb, "Title", getTitle(), isHtml);
        sb = addField(sb, "Lab Name", getLabName(), isHtml);
        sb = addField(sb, "Institution", getInstitutionName(), isHtml);
        sb = addField(sb, "Institution Type", getInstitutionType(), isHtml);
        sb = addField(sb, "Brief Description of Intended Use", 
                getRequestDetailInfo().getRequestDescription(), isHtml);
        sb = addField(sb, "Additional Information", 
                ((TributaryRequestDetailInfo) getRequestDetailInfo()).
                        getAdditionalInfo(), isHtml);
        return sb.toString();
    }

    /**
     * Appends to the buffer it was given and returns that same buffer. Null or empty values add
     * nothing. In HTML only the value is escaped, not the name. In text mode, "Title" with "Dr"
     * adds "Title: Dr" and a newline.
     */
    StringBuffer addField(StringBuffer sb, 
            String name, String value, boolean isHtml) {
        if (value == null || value.isEmpty()) {
            return sb;
        }
        String lineBreak = isHtml ? "<br>" : "\n";
        if (isHtml) {
            sb.append(" <strong> ").append(name).append(":</strong> ")
                .append(escapeHtml(value)).append(lineBreak);
        } else {
            sb.append(name).append(": ").append(value).append(lineBreak);
        }
        return sb;
    }

    /**
     * Always true for this class; the reminder subclass overrides it to return false.
     */
    public boolean mustCreate() {
        return true;
    }

    /**
     * Null stays null. Each character is mapped once, so existing entities get escaped again; for
     * example, &amp; becomes &amp;amp;.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length as a starting capacity; the builder grows if entities are
        // added.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TributaryBean [fromInfo=" + getFromInfo() + ", subject="
                + getSubject()
                + ", requestDetailInfo=" + getRequestDetailInfo()
                + ", institutionInfo=" + fromInfo
                + ", conversationId=" + conversationId + ", testMode="
                + testMode + "]";
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with fromInfo and conversationId, the same fields equals
        // compares beyond super.equals, so equal beans hash alike.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((fromInfo == null) ? 0 : fromInfo.hashCode());
        result = prime * result + 
                ((conversationId == null) ? 0 : conversationId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Requires an exact class match, so a reminder bean never equals a plain TributaryBean
        // with the same data.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TributaryBean other = (TributaryBean) obj;
        if (fromInfo == null) {
            if (other.fromInfo != null) {
                return false;
            }
        } else if (!fromInfo.equals(other.fromInfo)) {
            return false;
        }
        if (conversationId == null) {
            if (other.conversationId != null) {
                return false;
            }
        } else if (!conversationId.equals(other.conversationId)) {
            return false;
        }
        return true;
    }

    /**
     * @return the contentSiteUrl
     */
    public final String getContentSiteUrl() {
        return contentSiteUrl;
    }

    /**
     * @param contentSiteUrl the contentSiteUrl to set
     */
    public final void setContentSiteUrl(String contentSiteUrl) {
        this.contentSiteUrl = contentSiteUrl;
    }
}
