/*
 * Spring configuration exposing two beans: the local node service and a flag saying whether this
 * deployment is a central site. localNodeService returns the LocalNodeService singleton. If
 * getting that singleton throws, the flag decides the outcome: a central deployment gets null, and
 * any other deployment logs an error and fails startup with a RuntimeException.
 */
package org.dorrorix.services.nodeinfo;

import static org.dorrorix.utilities.EIAppsPropertyKeys.SEARCH_IS_CENTRAL;

import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LocalNodeInfoConfig {

    private static final Logger logger = LoggerFactory.getLogger(LocalNodeInfoConfig.class);
    /**
     * The debug state is read once when the class loads, so later changes to the logging level do
     * not affect these checks.
     */
    private static final boolean DEBUG = logger.isDebugEnabled();

    @Bean
    public LocalNodeInterface localNodeService() {
        try {
        	 logger.info("bean local node service");
            return LocalNodeService.getInstance();
        } catch (Exception e) {
            if (isCentral()) {
                return null;
            } else {
                logger.error("Unable to configure node. Application initialization FAILED.");
                throw new RuntimeException("Unable to configure node.", e);
            }
        }
    }

    @Bean
    public Boolean isCentral() {
        EIAppsConfiguration config = null;
        // Starts from the property's default, so the result is defined even when the configuration
        // is missing or lacks the key.
        Boolean isCentral = Boolean.parseBoolean(SEARCH_IS_CENTRAL.getDefaultValue());
        try {
            EIAppsConfigurationManager configMgr = EIAppsConfigurationManager.getInstance();
            if (configMgr != null) {
                config = configMgr.getConfiguration();
            }
        } catch (EIAppsConfigurationException e) {
            logger.warn("An error occurred while loading a required eagle-i properties file, " +
                "it maybe missing or unreadable..");
            if (DEBUG) {
                logger.debug("An error occurred while loading a required eagle-i properties file, " +
                    "it maybe missing or unreadable..", e);
            }
        }

        // There are three cases. If the key is present, its configured value is used. If there is
        // no configuration at all, a warning is logged and the default is kept. If the
        // configuration exists but lacks the key, the default is kept and noted only at debug
        // level.
        if (config != null && config.containsPropertyKey(SEARCH_IS_CENTRAL)) {
            isCentral = config.getConfigurationPropertyAsBoolean(SEARCH_IS_CENTRAL);
        } else if (config == null) {
            logger.warn("Required eagle-i properties file is missing or unreadable..");
        } else if (DEBUG) {
            logger.debug(SEARCH_IS_CENTRAL + " property is not defined, using default value: " +
                "[" + SEARCH_IS_CENTRAL.getDefaultValue() + "]");
        }

        return isCentral;
    }

}
