package org.dorrorix.model.jena;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the core ontology model, read from the ontology shipped in main
 * resources ({@link JenaEIOntModel#ONTOLOGY_RESOURCE}).
 */
@Configuration
public class JenaModelConfig {

    /**
     * Spring beans are singletons by default, so the shipped ontology is read once per context.
     */
    @Bean
    public JenaEIOntModel eiCoreOntModel() {
        return new JenaEIOntModel();
    }
}
