package org.dorrorix.services.uiconfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * The base class for configuration-specific data used by a UI webapp.  These data are managed primarily by the
 * CommonUIConfigManager class.
 */
public class CommonUIConfig implements Serializable {

    private static final long serialVersionUID = 627676796138481111L;
    private static final Logger logger = Logger.getLogger(CommonUIConfig.class.getSimpleName());

    /**
     * User accessible settings
     */
    protected String modelUrl; // URL used by the webapp to call the model servlets
    protected String centralSearchUrl; // URL used in the context of the practice network to call the central search service
    protected String analyticsId; // The ID supplied to google analytics to identify google analytics collections.
    protected String trackerUrl; // URL to the DataTools tracker, if available.
    protected String eiLogoLinkUrl; // URL used for the logo and link in the header.  Often the home page for the site or institution.
    protected String searchBarJavascriptUrl; // URL for javascript file used to generate a search bar on remote pages
    protected String browseUrl; // URL used in to retrieve a list of resource classes from central search
    /**
     * Null until the first addExternalContent call; getExternalContent treats a null map as empty.
     */
    protected Map<EIAppsPropertyKeys, String> contentTypeToContent; // HTML fragments for a bunch of stuff: header,footerNav etc.
    protected boolean requiresLoginFlag; // If true, the system uses a login module
    protected boolean devModeFlag; // If true, this is development mode
    protected boolean usesGlobalsFlag; // If true, the properties pages will show globals
    protected String systemPw;  // System password used by the login module to authenticate the system (when supplied)
    protected String systemUser; // Associated system user name

    /**
     * Add new external HTML content types to be loaded here.
     */
    public static final List<EIAppsPropertyKeys> EXTERNAL_CONTENT_TYPES= new ArrayList<EIAppsPropertyKeys>(
        Arrays.asList(
            EIAppsPropertyKeys.UI_CENTRAL_NAVBAR_URL,
            EIAppsPropertyKeys.UI_CENTRAL_FOOTERNAV_URL,
            EIAppsPropertyKeys.UI_INSTITUTION_NAVBAR_URL,
            EIAppsPropertyKeys.UI_INSTITUTION_FOOTERNAV_URL,
            EIAppsPropertyKeys.UI_SWEET_NAVBAR_URL,
            EIAppsPropertyKeys.UI_SWEET_FOOTERNAV_URL,
            EIAppsPropertyKeys.UI_SEARCH_ANNOUNCEMENT_PANEL_URL,
            EIAppsPropertyKeys.SEARCH_STEMCELL_INFOGRAPHIC_URL
        )
    );

    /**
     * Subclasses keep their own INSTANCE field, so ModelUIConfig.getInstance() returns a different
     * object from this one.
     */
    private static CommonUIConfig INSTANCE;

    /**
     * getInstance - Singleton entry point for this object.
     * @return - The singleton object.
     */
    public static synchronized CommonUIConfig getInstance() {
        // Created on the first call and returned unchanged afterwards; nothing in this class
        // replaces it.
        if (INSTANCE == null) {
            INSTANCE = new CommonUIConfig();
        }

        return INSTANCE;
    }

    /**
     * Defeat instantiation
     */
    protected CommonUIConfig() {

    }

    public String getModelUrl() {
        return modelUrl;
    }

    public String getCentralSearchUrl() {
        return centralSearchUrl;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getTrackerUrl() {
        return trackerUrl;
    }

    public String getEiLogoLinkUrl()  { return eiLogoLinkUrl; }

    public String getSearchBarJavascriptUrl() {
        return searchBarJavascriptUrl;
    }

    public String getBrowseUrl() { return browseUrl; }

    public boolean requiresLogin() {

        return requiresLoginFlag;
    }

    public String getSystemPw() {
        return systemPw;
    }

    public String getSystemUser() {
        return systemUser;
    }

    /**
     * Used to supear cases where the configuration info doesn't
     * contain info required to authorize a system user.
     *
     * @return true when required login data have been supplied.
     */
    public boolean hasSystemUser() {
        // Both values must be non-null; an empty user name or password still counts as supplied.
        return systemUser != null && systemPw != null;
    }

    public boolean isDevMode() {
        return devModeFlag;
    }

    public boolean usesGlobals() {
        return usesGlobalsFlag;
    }

    /**
     * Never returns null: a missing map or a missing entry yields "", so callers can insert the
     * result directly. contentType must be non-null even then, because its key is built into the
     * log message before the level is checked.
     */
    public String getExternalContent(EIAppsPropertyKeys contentType) {
        if (this.contentTypeToContent == null){
            logger.log(Level.FINE,"Trying to retrieve external content for ["+contentType.getKey()+"] "+
                "but the contentTypeToContent map is null, returning an empty string.");
            return "";
        }
        String externalContent = this.contentTypeToContent.get(contentType);
        if (externalContent == null){
            logger.log(Level.FINE,"Trying to retrieve external content for ["+contentType.getKey()+"]"+
                "but it does not exist in the map, returning an empty string.");
            return "";
        }
        return externalContent;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public void setCentralSearchUrl(String centralSearchUrl) {
        this.centralSearchUrl = centralSearchUrl;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public void setTrackerUrl(String trackerUrl) {
        this.trackerUrl = trackerUrl;
    }

    public void setEiLogoLinkUrl(String eiLogoLinkUrl) {
        this.eiLogoLinkUrl = eiLogoLinkUrl;
    }

    public void setSearchBarJavascriptUrl(String searchBarJavascriptUrl) {
        this.searchBarJavascriptUrl = searchBarJavascriptUrl;
    }

    public void setBrowseUrl(String browseUrl) {
        this.browseUrl = browseUrl;
    }

    public void setRequiresLoginFlag(boolean requiresLoginFlag) {
        this.requiresLoginFlag = requiresLoginFlag;
    }

    public void setSystemPw(String systemPw) {
        this.systemPw = systemPw;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public void setDevModeFlag(boolean devModeFlag) {
        this.devModeFlag = devModeFlag;
    }

    public void setUsesGlobalsFlag(boolean usesGlobalsFlag) { this.usesGlobalsFlag = usesGlobalsFlag; }

    /**
     * Creates the map on first use. A second call for the same content type replaces the earlier
     * content. Entries are never removed here, so they persist across repeated loads into the same
     * object.
     */
    public void addExternalContent(EIAppsPropertyKeys contentType, String content) {
        if (this.contentTypeToContent == null){
            this.contentTypeToContent = new HashMap<>();
        }
        this.contentTypeToContent.put(contentType, content);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means a subclass instance never equals a plain CommonUIConfig
        // holding the same values.
        if (o == null || getClass() != o.getClass()) return false;
        CommonUIConfig that = (CommonUIConfig) o;
        // These compared fields must match the ones hashed in hashCode. Add any new field to both,
        // so that equal objects keep equal hashes.
        return requiresLoginFlag == that.requiresLoginFlag &&
            devModeFlag == that.devModeFlag &&
            Objects.equals(modelUrl, that.modelUrl) &&
            Objects.equals(centralSearchUrl, that.centralSearchUrl) &&
            Objects.equals(analyticsId, that.analyticsId) &&
            Objects.equals(trackerUrl, that.trackerUrl) &&
            Objects.equals(eiLogoLinkUrl, that.eiLogoLinkUrl) &&
            Objects.equals(contentTypeToContent, that.contentTypeToContent) &&
            Objects.equals(systemPw, that.systemPw) &&
            Objects.equals(systemUser, that.systemUser);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. The map is hashed by its entries, so two configs loaded
        // from the same properties hash alike.
        return Objects.hash(
            modelUrl,
            centralSearchUrl,
            analyticsId,
            trackerUrl,
            eiLogoLinkUrl,
            contentTypeToContent,
            requiresLoginFlag,
            devModeFlag,
            systemPw,
            systemUser);
    }
}
