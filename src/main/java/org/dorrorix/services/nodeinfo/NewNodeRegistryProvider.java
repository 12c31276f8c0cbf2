/*
 * Fetches the list of node configurations from a central node-registry over HTTP and turns the XML
 * reply into NodeConfig objects. The constructor reads the registry URL from the application
 * configuration and opens a default connection provider whose session id every later request
 * reuses. getAllNodeConfigs calls requestConfigs with the nodes type, which sends a GET carrying
 * type=nodes and returns the response body. It then unmarshals that body through JAXB into the
 * nested NodeConfigsList. shutDown first removes the session's connection provider and then shuts
 * the connection manager down.
 */
package org.dorrorix.services.nodeinfo;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * get instances of NodeConfig from the centralized node-registry.
 */
public class NewNodeRegistryProvider implements Contactable {
    private static final Logger logger = Logger.getLogger(NewNodeRegistryProvider.class);
    /**
     * Evaluated once when the class loads, so a later change of log level does not switch the
     * stack-trace logging on or off.
     */
    private static final boolean DEBUG = logger.isDebugEnabled();

    private final ConnectionManager connMgr = ConnectionManager.getInstance();
    private final String nodeRegistryServiceUrl;
    private final String sessionId;

    //  * Node
    //  * <scheme>://<authority><path>?type=nodes
    static final String QUERY_PARAM = "type";
    static final String TYPE_NODE = "nodes";
    static final String TYPE_INSTITUTION = "institutions";

    public NewNodeRegistryProvider() throws EIAppsConfigurationException {
        EIAppsConfiguration config = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
        nodeRegistryServiceUrl =   config.getConfigurationProperty(EIAppsPropertyKeys.UI_SEARCH_NODE_REGISTRY_URL);

        // Kept so that each request and shutDown address the same connection provider.
        sessionId = connMgr.createDefaultConnectionProviderWithoutAuthentication(null);
    }


    /**
     * Requests the list of node configs from the node-registry and unmarshals it.
     * @return List<NodeConfig>, or null on an XML error
     */
    @Override
    public List<NodeConfig> getAllNodeConfigs() {
        String xmlNodeList = requestConfigs(TYPE_NODE);
        try {
            JAXBContext context = JAXBContext.newInstance(NodeConfigsList.class);

            Unmarshaller unMarshaller = context.createUnmarshaller();

            // The body must have a nodeConfigs root holding a nodeList wrapper of node elements. A
            // failed HTTP request arrives as a RuntimeException from requestConfigs and is not
            // caught here, so a null return means only a JAXB error.
            NodeConfigsList nodesList = (NodeConfigsList)unMarshaller.unmarshal(new StringReader(xmlNodeList));
            List<NodeConfig> nodeList = nodesList.getNodeList();
            return nodeList;

        } catch (JAXBException j) {
            logger.warn("XML-error unmarshalling nodes-list.");
            if (DEBUG) logger.debug(j);   // include the whole stacktrace

            return null;
        }
    }


    public void shutDown() {
        connMgr.removeConnectionProvider(sessionId);
        connMgr.shutDown();
    }


    String requestConfigs(String type) {
        // Only the nodes type is served; any other value, institutions included, throws before a
        // request is sent.
        if (!TYPE_NODE.equals(type)) {
            throw new RuntimeException("method requestConfigs(url, type) is not implemented for type=" + TYPE_INSTITUTION);
        }

        // add ?type=nodes to the node-registry-url
        HashMap<String, String> paramMap = new HashMap<String, String>(1);
        paramMap.put(QUERY_PARAM, type);

        // send request to node-registry, get back xml string for List<NodeConfigs>
        try {
            ConnectionManager.BasicHttpResponse response = connMgr.openHttpGetConnection(nodeRegistryServiceUrl, sessionId, null, paramMap);
            String configsListXml = response.getResponseBody();
            return configsListXml;

        } catch (RepositoryProviderException r) {
            // The checked repository error is rethrown unchecked with its cause attached, so it
            // propagates out of getAllNodeConfigs as well.
            throw new RuntimeException("bad return from request to node-registry", r);
        }
    }


    /**
     * JAXB binds fields directly, so the private list is filled without a setter from the node
     * elements inside nodeList.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "nodeConfigs")
    @XmlRootElement(name = "nodeConfigs")
    public static class NodeConfigsList implements Serializable {
        private static final long serialVersionUID = -2800637537491040720L;

        @XmlElementWrapper(name = "nodeList")
        @XmlElement(name = "node")
        private List<NodeConfig> nodeList;

        /**
         * @return the nodes
         */
        public List<NodeConfig> getNodeList() { return nodeList; }

    }

}
