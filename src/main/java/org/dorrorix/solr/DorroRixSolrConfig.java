package org.dorrorix.solr;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.core.ConfigSolr;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrResourceLoader;
import org.dorrorix.utilities.EIFileUtilities;

/**
 * The Solr servers of an application, one per core named in its {@link SolrConfigValues}.
 * An embedded core reads its configuration (solrconfig.xml, schema.xml) from the classpath
 * folder {@link SolrConfigValues#getCoreConfigRoot(String)} and keeps its index in
 * {@link SolrConfigValues#getCoreDataDir(String)}; a remote core is reached at
 * "&lt;server url&gt;/&lt;core name&gt;".
 */
public class DorroRixSolrConfig {

    private static final Log logger = LogFactory.getLog(DorroRixSolrConfig.class);

    private final SolrConfigValues configValues;
    /**
     * Filled only in the constructor and only read afterwards.
     */
    private final Map<String, SolrServer> servers = new HashMap<String, SolrServer>();
    private CoreContainer coreContainer;

    public DorroRixSolrConfig(SolrConfigValues configValues) {
        this.configValues = configValues;
        for (String coreName : configValues.getCoreNames()) {
            // Each core is embedded or remote on its own, so one application can mix both kinds.
            if (configValues.coreUseEmbed(coreName)) {
                servers.put(coreName, createEmbeddedServer(coreName));
            } else {
                HttpSolrServer server = new HttpSolrServer(configValues.getUrl(coreName) + "/" + coreName);
                // The same configured value, in milliseconds, bounds both the socket read and the
                // connect.
                server.setSoTimeout(configValues.getTimeout(coreName));
                server.setConnectionTimeout(configValues.getTimeout(coreName));
                server.setMaxRetries(configValues.getRetries(coreName));
                servers.put(coreName, server);
            }
        }
    }

    private SolrServer createEmbeddedServer(String coreName) {
        // One container is shared by all embedded cores and is created with the first one. The
        // bare "<solr/>" configuration lets no core be discovered from the Solr home, so each core
        // is created and registered below.
        if (coreContainer == null) {
            SolrResourceLoader loader = new SolrResourceLoader(configValues.getSolrHomeDir());
            coreContainer = new CoreContainer(loader, ConfigSolr.fromString(loader, "<solr/>"));
            coreContainer.load();
        }
        String instanceDir = EIFileUtilities.getAbsoluteFilename(getClass().getClassLoader(),
                configValues.getCoreConfigRoot(coreName));
        Properties properties = new Properties();
        // The configured data directory replaces the default location under the core's config
        // folder.
        properties.setProperty(CoreDescriptor.CORE_DATADIR, configValues.getCoreDataDir(coreName));
        logger.info("Embedded Solr core " + coreName + ": config " + instanceDir + ", data "
                + properties.getProperty(CoreDescriptor.CORE_DATADIR));
        // The false flag asks register not to hand back a core already registered under that name.
        coreContainer.register(coreContainer.create(new CoreDescriptor(coreContainer, coreName, instanceDir, properties)),
                false);
        return new EmbeddedSolrServer(coreContainer, coreName);
    }

    public SolrConfigValues getConfigValues() {
        return configValues;
    }

    /**
     * @return the server of the core, or null if the application has no such core
     */
    public SolrServer getSolrServerByCoreName(String coreName) {
        return servers.get(coreName);
    }

    /**
     * Closes the embedded cores and the connections to remote ones.
     */
    public void shutdown() {
        for (SolrServer server : servers.values()) {
            // Embedded servers are skipped here because they share the one container, which is
            // shut down once below.
            if (server instanceof HttpSolrServer) {
                server.shutdown();
            }
        }
        if (coreContainer != null) {
            coreContainer.shutdown();
        }
    }
}
