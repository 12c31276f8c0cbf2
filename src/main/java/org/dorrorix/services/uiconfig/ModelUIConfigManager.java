package org.dorrorix.services.uiconfig;

import org.apache.log4j.Logger;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * The object that is responsible for initializing the object containing all the configuration
 * data used by the model-ui at runtime.
 */
public class ModelUIConfigManager extends CommonUIConfigManager {

    private static final Logger logger = Logger.getLogger(ModelUIConfigManager.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    /**
     * Captured at class load. It stays the same object as ModelUIConfig.getInstance() only while
     * resets go through resetUIConfig.
     */
    private static ModelUIConfig MODEL_UI_CONFIG = ModelUIConfig.getInstance();

    /**
     * Replaces the 'ModelUIConfig' object with a fresh one, otherwise
     * stale values from a previous configuration will hang around.
     */
    protected static void resetUIConfig() {
        // Needed because initializing again overwrites the plain fields but keeps external content
        // entries added by an earlier load.
        MODEL_UI_CONFIG = ModelUIConfig.resetInstance();
    }

    /**
     * Initializes the Model UI from the default configuration file.
     */
    public static void initializeModelUI() {
        // The default file name is non-null, so this takes the class-loader lookup path rather
        // than the no-argument default lookup.
        initializeModelUI(EIAppsConfiguration.getDefaultConfigFilename(), ModelUIConfigManager.class.getClassLoader());
    }

    /**
     * initializeModelUI - Used to set up configuration data to be used by model-ui.
     *
     * @param propertiesFilename - The filename of the eagle-i-apps properties file to initialize from.  If null, use the default file.
     * @param classLoader - The class loader to use for loading the properties file.
     */
    protected static void initializeModelUI(String propertiesFilename, ClassLoader classLoader) {
        // Populate the common configuration items
        initializeCommonUIConfig(MODEL_UI_CONFIG, propertiesFilename, classLoader);

        // Must follow the common initialization, which loads the shared configuration this lookup
        // reads; if loading failed, this gets the key default.
        MODEL_UI_CONFIG.setTermRequestEmail(getConfigurationProperty(EIAppsPropertyKeys.EMAIL_TERM_REQUEST));
    }
}
