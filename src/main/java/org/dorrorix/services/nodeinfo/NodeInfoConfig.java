/*
 * Declares the Spring bean that supplies the node registry, taken from the NodeRegistryService
 * singleton, and pulls in LocalNodeInfoConfig alongside it. Whether a failure to build the
 * registry stops startup depends on the injected isCentral flag.
 */
package org.dorrorix.services.nodeinfo;

import org.dorrorix.utilities.EIFileException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration for the node registry bean; imports LocalNodeInfoConfig.
 * On a non-central node a failure to create the registry yields a null bean.
 */
@Configuration
@Import(LocalNodeInfoConfig.class)
public class NodeInfoConfig {
    private static final Logger logger = LoggerFactory.getLogger(NodeInfoConfig.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    @Autowired
    public Boolean isCentral;


    @Bean
    public NodeRegistryInterface nodeRegistry() {
        try {
            logger.info("bean nodeRegistry");
            return NodeRegistryService.getInstance();
        } catch (EIFileException e) {
            // Off the central node a missing registry is tolerated and startup goes on. On the
            // central node the error is logged and rethrown, which fails context creation.
            if (!isCentral) return null;

            logger.error("Unable to instantiate node registry web service, possibly missing a required configuration file. Application initialization FAILED.");
            throw new RuntimeException("Error creating bean 'nodeRegistry'", e);
        } catch (Exception e) {
            // Same rule for any other exception; the full stack trace is logged only when debug is
            // on.
            if (!isCentral) return null;

            logger.error("Unable to instantiate node registry web service,. Application initialization FAILED.");
            if (DEBUG) logger.debug("Unable to instantiate node registry web service,. Application initialization FAILED.", e);
            throw new RuntimeException("Error creating bean 'nodeRegistry'", e);
        }
    }
}
