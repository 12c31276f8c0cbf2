package org.dorrorix.datatools.etl;

import org.dorrorix.services.model.DefaultRemoteModelProviderConfig;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration of the ETL tools: the core ontology model (JenaEIOntModel) and the model
 * provider (EIModelProvider) of {@link DefaultRemoteModelProviderConfig}.
 */
@Configuration
@Import(DefaultRemoteModelProviderConfig.class)
public class ETLConfig {
}
