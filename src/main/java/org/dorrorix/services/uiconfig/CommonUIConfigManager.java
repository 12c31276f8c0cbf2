package org.dorrorix.services.uiconfig;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dorrorix.services.util.CommonServicesUtil;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * The abstract base class for handling the initialization of the environment-specific data
 * served to a user interface.
 *
 * Specific UIs are responsible for implementing the initialization scheme of this class to
 * supply the required UI data.
 */
public abstract class CommonUIConfigManager {

    private static final Logger logger = Logger.getLogger(CommonUIConfigManager.class);
    /**
     * Both flags are read once at class load; changing the log level later does not change what is
     * traced here.
     */
    private static final boolean TRACE = logger.isTraceEnabled();
    private static final boolean DEBUG = logger.isDebugEnabled();

    /**
     * Shared by every config manager. Each initialize call replaces it, and all static lookups
     * read whichever configuration was loaded last. Null means no file was loaded, so lookups fall
     * back to key defaults.
     */
    static EIAppsConfiguration eiAppsConfig;

    /**
     * initializeCommonUIConfig - Entry point used to set up all the configuration data required by the
     * user interface for functionality.  Uses the default configuration.
     *
     * @param commonUIConfig - The configuration object to be set up.
     */
    public static void initializeCommonUIConfig(final CommonUIConfig commonUIConfig) {
        // Passes a null file name, so the default configuration is loaded; the class loader is
        // still used to resolve external content.
        initializeCommonUIConfig(commonUIConfig, null, CommonUIConfigManager.class.getClassLoader());
    }

    /**
     * initializeCommonUIConfig - Called by subclasses to initialize their own UIConfig objects, with a specific
     * eagle-i-apps properties file.
     *
     * @param commonUIConfig - The UIConfig object to be initialized by this method.
     * @param propertiesFileName - The filename of the eagle-i-apps properties file to initialize from.  If null, use the default file.
     * @param classLoader - The class loader to use for loading the properties file.
     */
    protected static void initializeCommonUIConfig(final CommonUIConfig commonUIConfig, String propertiesFileName, ClassLoader classLoader) {
        // Get the configuration object
        EIAppsConfiguration.EIAppsConfigurationManager appsConfigManager = EIAppsConfiguration.EIAppsConfigurationManager.getInstance();
        // eiAppsConfig must be assigned before any lookup below, because getConfigurationProperty
        // reads that field. A null or empty name selects the default configuration.
        try {
            if (propertiesFileName == null || propertiesFileName.isEmpty()) {
                eiAppsConfig = appsConfigManager.getConfiguration();
            } else {
                eiAppsConfig = appsConfigManager.getConfiguration(classLoader, propertiesFileName);
            }

            // Get the services url from the config
            commonUIConfig.setModelUrl(getConfigurationProperty(EIAppsPropertyKeys.MODEL_URL));
            commonUIConfig.setCentralSearchUrl(getConfigurationProperty(EIAppsPropertyKeys.UI_CENTRAL_SEARCH_LINK));
            commonUIConfig.setTrackerUrl(getConfigurationProperty(EIAppsPropertyKeys.DATATOOLS_TRACKER_URL));
            commonUIConfig.setEiLogoLinkUrl(getConfigurationProperty(EIAppsPropertyKeys.UI_LOGO_LINK));
            commonUIConfig.setSearchBarJavascriptUrl(getConfigurationProperty(EIAppsPropertyKeys.UI_SEARCH_BAR_JAVASCRIPT_URL));
            commonUIConfig.setBrowseUrl(getConfigurationProperty(EIAppsPropertyKeys.UI_BROWSE_URL));
            // A missing value, or anything other than "true", parses as false, so login and
            // globals default to off.
            commonUIConfig.setRequiresLoginFlag(getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.SEARCH_REQUIRES_LOGIN));
            commonUIConfig.setUsesGlobalsFlag((getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.USES_GLOBALS)));

            // Set analytics Id to blank if not provided
            String analyticsId = getConfigurationProperty(EIAppsPropertyKeys.ANALYTICS_ID);
            // Stored as "" rather than null, so pages can emit it without a null check.
            if (analyticsId != null) {
                commonUIConfig.setAnalyticsId(analyticsId);
            } else {
                commonUIConfig.setAnalyticsId("");
            }

            // Get any external content that needs loading
            loadExternalContent(commonUIConfig, classLoader);

            commonUIConfig.setSystemUser(getConfigurationProperty(EIAppsPropertyKeys.SEARCH_SYSTEM_USER));
            commonUIConfig.setSystemPw(getConfigurationProperty(EIAppsPropertyKeys.SEARCH_SYSTEM_PW));

            // Set development mode if provided
            Boolean isDevMode = getConfigurationPropertyAsBoolean(EIAppsPropertyKeys.DEVELOPMENT_MODE);
            // Never null, since parseBoolean returns a primitive, so unboxing here cannot fail.
            if (isDevMode) {
                logger.info("Found development mode flag ('isDevMode') in properties file set to true.");
            }

            commonUIConfig.setDevModeFlag(isDevMode);

        } catch(EIAppsConfigurationException e){
            // Fields set before the failure keep their values and the rest stay as they were. With
            // eiAppsConfig null, later lookups return key defaults.
            logger.warn("Could not eagle-i-apps.properties file, will continue with system defaults.");
            if(TRACE){
                logger.trace(e);
            }
            eiAppsConfig = null;
        }
    }

    /**
     * loadExternalContent - Looks for a urlOrFile for various content-types, if it exists the file
     * is read from disk or a URL is called, and the content is set on the passed-in commonGuiConfig object
     *
     * @param commonUIConfig The commonGuiConfig object to set the external content on, when the content is
     *                       found.
     * @param classLoader - The class loader used to resolve content locations as resources.  If null, locations are used as file paths.
     */
    protected static void loadExternalContent(CommonUIConfig commonUIConfig, ClassLoader classLoader) {
        // Types are loaded in EXTERNAL_CONTENT_TYPES order. Each location is tried first as a URL,
        // then as a classpath resource, then as a file path.
        for (EIAppsPropertyKeys contentType : CommonUIConfig.EXTERNAL_CONTENT_TYPES){
            String contentTypeLocation = getConfigurationProperty(contentType);
            // An unconfigured type gets no map entry at all; getExternalContent still returns ""
            // for it.
            if(contentTypeLocation == null){ // There is no file/URL specified in the properties file for this external content type
                logger.debug("There is no file/URL specified in the properties file for this external content type ["+contentType.getKey()+"]");
                continue;
            }
            // Is there external content available?
            String content = CommonServicesUtil.getExternalContentResponse(contentTypeLocation, null, null);
            // Content from a URL wins, and no resource or file lookup happens for that type.
            if(content!=null){ //We got content from the a URL, put it in a map
                logger.debug(contentTypeLocation+"is external content that has been retrieved: ["+content+"]");
                commonUIConfig.addExternalContent(contentType,content);
                continue;
            } else {
                logger.debug(contentTypeLocation+" is not a URL or there was no content available");
            }
            try {
                // When the location names a classpath resource, the resource is read through its URL
                // (a folder or a jar); otherwise the location is used unchanged as a file path.
                if (classLoader != null) {
                    URL contentTypeLocationURL = classLoader.getResource(contentTypeLocation);
                    if (contentTypeLocationURL != null) {
                        content = IOUtils.toString(contentTypeLocationURL, StandardCharsets.UTF_8);
                    } else {
                        logger.debug("Failed to get resource, [" + classLoader.getClass().getName());
                    }
                }

                if (content == null) {
                    content = loadFileFromDisk(contentTypeLocation);
                }
                if (content != null) { // There was a resource or a file on disk where the urlOrFile points to
                    commonUIConfig.addExternalContent(contentType, content);
                } else { // No content, there is no point adding null as an external content use an empty string, consumers of the content can handle this.
                    commonUIConfig.addExternalContent(contentType, "");
                }

            } catch (IOException e){
                // A missing or unreadable file stores "", so a configured type always ends up with
                // an entry even when nothing could be loaded.
                logger.debug("Unable to load content for ["+contentType.getKey()+"].");
                // No content, there is no point adding null as an external content use an empty string, consumers of the content can handle this.
                commonUIConfig.addExternalContent(contentType,"");
            }
        }
    }

    /**
     * getConfigurationProperty - Given a key from EIAppsConfiguration, return the configuration property, if it exists.
     *
     * @param propertyKey - The property key to retrieve.
     * @return - The property for the passed property key.
     */
    public static String getConfigurationProperty(EIAppsPropertyKeys propertyKey) {

        // Without a loaded file each key's default is returned. With a loaded file, a missing key
        // also gives its default, which is null for keys that have none.
        if (eiAppsConfig == null) {
            logger.warn("Configuration file not found, will continue with system defaults.");
            return propertyKey.getDefaultValue();
        }

        String result = eiAppsConfig.getConfigurationProperty(propertyKey);
        if (result == null) {
            logger.info("["+propertyKey.toString()+"] property not found.");
        }
        return result;
    }

    public static Boolean getConfigurationPropertyAsBoolean(EIAppsPropertyKeys propertyKey) {
        // Only "true", ignoring case, yields true; null or any other text yields false.
        return Boolean.parseBoolean(getConfigurationProperty(propertyKey));
    }

    public static Integer getConfigurationPropertyAsInteger(EIAppsPropertyKeys propertyKey) {
        // Throws NumberFormatException when the property is missing or not a whole number.
        return Integer.parseInt(getConfigurationProperty(propertyKey));
    }

    public static Boolean containsPropertyKey(EIAppsPropertyKeys propertyKeys) {
        // No fallback here: eiAppsConfig must have been loaded, or this throws
        // NullPointerException.
        return eiAppsConfig.containsPropertyKey(propertyKeys);
    }

    public static EIAppsConfiguration getEiAppsConfig() {
        return eiAppsConfig;
    }

    /**
     * loadFileFromDisk - Given a file name on disk, load that file into a buffer and return.
     *
     * @param fileName - The name of the file on disk to load.
     * @return - A string containing the contents of the file.
     * @throws IOException - If there is an exception reading the file.
     */
    protected static String loadFileFromDisk(String fileName) throws IOException{
        Path fileToLoad = Paths.get(fileName);
        // A relative name resolves against the process working directory.
        if (!fileToLoad.isAbsolute()){
            fileToLoad = fileToLoad.toAbsolutePath(); // could be a relative file path
        }
        // Reads the whole file at once as UTF-8. A missing or unreadable file throws IOException
        // to the caller.
        String fileContent = new String(Files.readAllBytes(fileToLoad), StandardCharsets.UTF_8);
        return fileContent;
    }

}
