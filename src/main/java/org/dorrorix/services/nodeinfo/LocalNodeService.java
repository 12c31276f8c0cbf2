/*
 * Holds this deployment's node configuration, loaded once from the local node XML file, as two
 * NodeConfig values: the local node and the optional global aggregator node. The private
 * constructor reads and unmarshals the file, validating it when the LocalNodeConfig.xsd schema can
 * be built, and stores both nodes. A missing or malformed file is only logged, which leaves both
 * fields null. Each node has its own read-write lock: readers take the read lock, and harvest
 * updates reassign the node under the write lock.
 */
package org.dorrorix.services.nodeinfo;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.LocalNodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeInfoConstants;
import org.dorrorix.model.EIURI;
import org.dorrorix.utilities.EIFileException;
import org.dorrorix.utilities.EIFileUtilities;
import org.xml.sax.SAXException;

public class LocalNodeService implements Serializable, LocalNodeInterface {

    private static final long serialVersionUID = 2790366398699694739L;

    private static final Logger logger = Logger.getLogger(LocalNodeService.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    private static LocalNodeService INSTANCE;

    /**
     * The first call creates the instance, which is when the local node file is read; later calls
     * return the same object.
     */
    public static LocalNodeService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalNodeService();
        }
        return INSTANCE;
    }

    /**
     * Guards globalNode, while localLock guards localNode, so the two nodes are read and updated
     * independently.
     */
    private final ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock();
    private NodeConfig globalNode;

    private final ReentrantReadWriteLock localLock = new ReentrantReadWriteLock();
    private NodeConfig localNode;

    private LocalNodeService() {
        LocalNodeConfig localNodeConfig = null;
        try {
            localNodeConfig = getConfig();
        } catch (EIFileException e) {
            logger.warn("Could not find required config file: [local-node.xml]. " +
                    "Things are unlikely to work.");
            if (DEBUG) {
                logger.debug(e);
            }

        } catch (JAXBException e) {
            // When a linked exception is present it carries the underlying cause, so its message
            // is logged instead of the wrapper's.
            Throwable linkedException = e.getLinkedException();
            String message = linkedException != null ? linkedException.getMessage() : e.getMessage();
            logger.warn("There is a problem with the required config file: [local-node.xml] file. " +
                    "[" + message + "]");
            if (DEBUG) {
                logger.debug(e);
            }
        }
        if (localNodeConfig != null) {
            // Both write locks are held while the two fields are set, taken local first and then
            // global.
            localLock.writeLock().lock();
            globalLock.writeLock().lock();
            try {
                globalNode = localNodeConfig.getGlobalNodeConfig();
                localNode = localNodeConfig.getLocalNodeConfig();
            } finally {
                localLock.writeLock().unlock();
                globalLock.writeLock().unlock();
            }
        } else {
            logger.warn("Unable to load the required config file: [local-node.xml]. " +
                    "Things are unlikely to work.");
        }
    }

    @Override
    public boolean hasGlobal() {
        // Returns true when the configuration file supplied a global node; it is false also when
        // the file could not be loaded.
        return globalNode != null;
    }

    @Override
    public InstitutionConfig getLocalInstitution() {
        localLock.readLock().lock();
        try {
            // Returns the local node's first institution, or null if the node or its institution
            // list is missing or the list is empty.
            return getInstitution(localNode);
        } finally {
            localLock.readLock().unlock();
        }
    }

    @Override
    public InstitutionConfig getGlobalInstitution() {
        globalLock.readLock().lock();
        try {
            return getInstitution(globalNode);
        } finally {
            globalLock.readLock().unlock();
        }
    }

    @Override
    public List<InstitutionConfig> getAllInstitutionConfigs() {
        List<InstitutionConfig> institutions = new ArrayList<InstitutionConfig>();
        // Requires a loaded local node: if the configuration failed to load, localNode is null and
        // this dereference throws NullPointerException.
        localLock.readLock().lock();
        try {
            // The global institution does not use this deployment's services, so it is not listed.
            institutions.addAll(localNode.getInstitutions());
        } finally {
            localLock.readLock().unlock();
        }
        return institutions;
    }

    @Override
    public String getLocalNodeId() {
        StringBuilder sb = new StringBuilder();
        sb.append("Node URL: [");
        localLock.readLock().lock();
        try {
            // The URL is read under localLock, and the lock is released before getLocalInstitution
            // takes it again.
            sb.append(localNode.getNodeUrlString());
        } finally {
            localLock.readLock().unlock();
        }
        sb.append("] Institution: [");
        // Requires a local institution, because getInstitution returns null when none is
        // configured and the label access below would then throw.
        InstitutionConfig ic = getLocalInstitution();
        sb.append("(");
        sb.append(ic.getLabel());
        sb.append(", ");
        sb.append(ic.getInstitutionURI());
        sb.append("), ");
        return sb.toString();
    }

    @Override
    public void updateEmptyHarvest(EIURI institutionUri, String lastHarvestDate) {
        // Records an empty harvest as size 0 with no index date.
        updateHarvestInfo(institutionUri, 0, lastHarvestDate, null);
    }

    @Override
    public void updateHarvestInfo(EIURI institutionUri, int lastHarvestSize, String lastHarvestDate,
                                  String lastIndexDate) {
        // Both institutions are looked up before any write lock is taken, and each lookup inspects
        // only the first institution of its node.
        InstitutionConfig globalInstitution = getGlobalInstitution();
        InstitutionConfig localInstitution = getLocalInstitution();
        // The global node is checked first, so a URI matching both nodes updates the global one. A
        // URI naming a later institution in a node's list never matches and reaches the warning.
        if (globalInstitution != null && globalInstitution.getInstitutionURI().equals(institutionUri)) {
            globalLock.writeLock().lock();
            try {
                // The field is reassigned to the NodeConfig that updateInstitutionHarvest returns
                // while the write lock blocks readers of this node.
                globalNode =
                        globalNode.updateInstitutionHarvest(institutionUri, lastHarvestSize, lastHarvestDate,
                                lastIndexDate);
            } finally {
                globalLock.writeLock().unlock();
            }
        } else if (localInstitution != null && localInstitution.getInstitutionURI().equals(institutionUri)) {
            localLock.writeLock().lock();
            try {
                localNode =
                        localNode.updateInstitutionHarvest(institutionUri, lastHarvestSize, lastHarvestDate,
                                lastIndexDate);
            } finally {
                localLock.writeLock().unlock();
            }

        } else {
            logger.warn("Unable to update harvest information for the specified institution [" +
                    institutionUri + "]. It does not exist in the current configuration.");
        }
    }

    @Override
    public NodeConfig getLocalNodeConfig() {
        localLock.readLock().lock();
        try {
            // Passes the node through NodeConfig.clone while holding the read lock, so no harvest
            // update can replace the node mid-call.
            return NodeConfig.clone(localNode);
        } finally {
            localLock.readLock().unlock();
        }
    }

    @Override
    public NodeConfig getGlobalNodeConfig() {
        globalLock.readLock().lock();
        try {
            return NodeConfig.clone(globalNode);
        } finally {
            globalLock.readLock().unlock();
        }
    }

    @Override
    public List<NodeConfig> getNodeConfigs() {
        List<NodeConfig> result = new ArrayList<NodeConfig>();
        // Lists only the local node as serving this server's institution.
        result.add(getLocalNodeConfig());
        return result;
    }

    @Override
    public List<NodeConfig> getAllNodeConfigs() {
        List<NodeConfig> result = new ArrayList<NodeConfig>();
        // Adds the global node first, then the local one; with no global node, the first entry is
        // whatever NodeConfig.clone returns for null.
        result.add(getGlobalNodeConfig());
        result.add(getLocalNodeConfig());
        return result;
    }

    private InstitutionConfig getInstitution(NodeConfig nodeConfig) {
        if (nodeConfig != null) {
            List<InstitutionConfig> institutions = nodeConfig.getInstitutions();
            if (institutions != null) {
                // With several institutions only the first is used. A null list logs a warning and
                // returns null, and a null node or an empty list returns null without logging.
                if (institutions.size() > 1) {
                    logger.info("More than one institution defined for the local node. " +
                            "ONLY USING the first one in list.");
                }
                if (!institutions.isEmpty()) {
                    return institutions.get(0);
                }
            } else {
                logger.warn("Local node information has not been configured correctly on the " +
                        "server, this may cause errors such as NPEs.");
            }
        }
        return null;
    }

    private LocalNodeConfig getConfig() throws EIFileException, JAXBException {
        ClassLoader classLoader = LocalNodeService.class.getClassLoader();
        // Opens the default local node file as an absolute or class-loader-relative path; the
        // finally block closes the stream quietly whether or not unmarshalling succeeds.
        InputStream dataStream = EIFileUtilities.openAbsoluteOrRelativeFile(classLoader, NodeInfoConstants.DEFAULT_LOCAL_FILE);
        try {
            Unmarshaller unmarshaller = getUnmarshaller(classLoader);
            // The root element must unmarshal to LocalNodeConfig, or the cast throws
            // ClassCastException.
            return (LocalNodeConfig) unmarshaller.unmarshal(dataStream);
        } finally {
            IOUtils.closeQuietly(dataStream);
        }
    }

    private Unmarshaller getUnmarshaller(ClassLoader loader) throws JAXBException {
        // create a SchemaFactory capable of understanding WXS schemas
        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // load a schema from local file system
        String schemaFilename = EIFileUtilities.getAbsoluteFilename(loader, "LocalNodeConfig.xsd");
        File schemaFile = new File(schemaFilename);
        Schema schema = null;
        try {
            // If the schema file is missing or invalid, the SAXException is logged and
            // unmarshalling goes ahead without validation.
            schema = factory.newSchema(schemaFile);
        } catch (SAXException e) {
            logger.info("Unable to generate schema to validate NodeConfig. " +
                    "Will proceed without validation.");
            if (DEBUG) {
                logger.debug(e);
            }
        }

        JAXBContext context = JAXBContext.newInstance(LocalNodeConfig.class);
        Unmarshaller unmarshal = context.createUnmarshaller();
        // The schema is attached only when it loaded, so validation errors surface as a
        // JAXBException, which the constructor handles.
        if (schema != null) {
            unmarshal.setSchema(schema);
        }
        return unmarshal;
    }
}
