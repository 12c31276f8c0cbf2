/*
 * Spring configuration that publishes the EIModelProvider bean. The bean is a Jena-backed provider
 * built on the core ontology model that is autowired from the imported JenaModelConfig. Its
 * taxonomy lookups go to an OntologyServiceClient, which queries a remote ontology service over
 * HTTP.
 */
package org.dorrorix.services.model;

import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.model.jena.JenaModelConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(JenaModelConfig.class)
public class DefaultRemoteModelProviderConfig {

    private static final Log logger = LogFactory.getLog(DefaultRemoteModelProviderConfig.class);

    @Autowired
    JenaEIOntModel eiCoreOntModel;

    @Bean
    EIModelProvider eiModelProvider() {
        try {
            JenaEIModelProvider modelProvider = new JenaEIModelProvider(eiCoreOntModel);
            OntologyServiceClient ontServiceClient = new OntologyServiceClient();
            modelProvider.setTaxonomyModelProvider(ontServiceClient);
            return modelProvider;
        } catch (FileNotFoundException e) {
            // A FileNotFoundException raised while building the provider is logged as fatal, and
            // the method then returns null rather than rethrowing.
            logger.fatal("Institution specific ontology file specified, but could not be found. " +
                "Application will not be able to start properly.");
            return null;
        }
    }

}
