package org.dorrorix.services.nodeinfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PreDestroy;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeInfoConstants;
import org.dorrorix.common.util.nodeinfo.NodeRegistryConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.common.util.nodeinfo.SparqlerStatus;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.util.CommonServicesUtil;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileException;
import org.dorrorix.utilities.EIFileUtilities;
import org.dorrorix.utilities.concurrency.NamedThreadFactory;
import org.dorrorix.utilities.concurrency.SynchronizedReentrantLockList;
import org.dorrorix.utilities.concurrency.SynchronizedReentrantLockMap;
import org.xml.sax.SAXException;

/**
 * This is the Node Registry service implementation. It caches the registered nodes, their institutions and the institution groups.
 */
public final class NodeRegistryService implements Serializable, NodeRegistryInterface, Contactable {

	private static final long serialVersionUID = -6387545579695545945L;
	private static final Log logger = LogFactory.getLog(NodeRegistryService.class);
	/**
	 * The log levels are read once, when the class loads, so changing the logger level at runtime
	 * does not change which debug and trace messages are built here.
	 */
	private static boolean DEBUG = logger.isDebugEnabled();
	private static boolean TRACE = logger.isTraceEnabled();

	// LOGIC
	// Cache of the registered nodes and their institutions.
	private NodeRegistryCache cache;
	// Institution groups, keyed by display name.
	private Map<String, InstitutionGroupConfig> mapDisplayNameToGroup = SynchronizedReentrantLockMap.decorate(new HashMap<String, InstitutionGroupConfig>());
	// This is the node that contains ALL the institutions.
	private NodeConfig globalNode;
	private long lastModifiedDate;

	private static long INTERVAL;
	// Ping NODES LOGIC
	private ExecutorService pingPool;
	private Map<Future<Boolean>, PingSingleNodeTask> mapFuturePingsToTask = SynchronizedReentrantLockMap.decorate(new HashMap<Future<Boolean>, PingSingleNodeTask>());
	private List<String> nodesInPingress = SynchronizedReentrantLockList.decorate(new ArrayList<String>());

	// TIMER LOGIC
	private final TimerTask pingAllNodesTask;
	private final Timer pingAllNodesTimer;

	private static final ConnectionManager connMgr = ConnectionManager.getInstance();
	/**
	 * Every ping uses this one unauthenticated connection provider, and it is shared by all
	 * instances. shutDown removes it.
	 */
	private static final String pingSessionId = connMgr.createDefaultConnectionProviderWithoutAuthentication(null);

	/* Monitor for registry file interaction */
	private final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock fileReadLock = fileLock.readLock();
	private final ReentrantReadWriteLock.WriteLock fileWriteLock = fileLock.writeLock();

	private final ClassLoader thisClassLoader = getClass().getClassLoader();

	//SINGLETON LOGIC
	private static NodeRegistryService INSTANCE = null;

	/**
	 * This flag is static and volatile, so ping threads and the timer thread see the change from
	 * shutDown. Nothing ever sets it back to false.
	 */
	private static volatile boolean shuttingDown = false;

	/**
	 * The queue is lock-free, so addListener never blocks. updateMaps still locks the queue while
	 * it notifies listeners.
	 */
	private final Queue<NodeRegistryListener> listenerQueue = new ConcurrentLinkedQueue<NodeRegistryListener>();

	private final String nodeRegistryFilename;

	/**
	 * Singleton access
	 * @return NodeRegistryService instance, with initialized caches.
	 */
	public synchronized static NodeRegistryService getInstance() throws EIFileException, JAXBException {
		if (null == INSTANCE) {
			INSTANCE = new NodeRegistryService(NodeInfoConstants.DEFAULT_REGISTRY_FILE, false);
		}
		return INSTANCE;
	}

	/**
	 * Access for testing only: testing class will set the caches.
	 * @return NodeRegistryService instance, with caches AFTER they will be reset by the unit test.
	 */
	public synchronized static NodeRegistryService getTestInstance() throws EIFileException, JAXBException {
		if (null == INSTANCE) {
			INSTANCE = new NodeRegistryService(NodeInfoConstants.DEFAULT_REGISTRY_FILE, true);
		}
		return INSTANCE;
	}

	protected NodeRegistryService(String nodeRegistryFilename, boolean isUnitTest) throws EIFileException, JAXBException {

		// INTERVAL is static, so every construction resets it. It starts from the property's
		// default, is overridden by the configuration when the key is present, and is then used
		// both as the timer period and as the staleness threshold in shouldNodeBePinged.
		INTERVAL = Long.parseLong(EIAppsPropertyKeys.PING_INTERVAL.getDefaultValue());

		this.nodeRegistryFilename = nodeRegistryFilename;

		try {
			EIAppsConfiguration config = EIAppsConfiguration.EIAppsConfigurationManager.getInstance().getConfiguration();
			if (null != config && config.containsPropertyKey(EIAppsPropertyKeys.PING_INTERVAL)) {
				// The value is in milliseconds, the unit java.util.Timer expects, so a value of
				// 60000 means a ping round every minute.
				INTERVAL = config.getConfigurationPropertyAsInt(EIAppsPropertyKeys.PING_INTERVAL);
			} else {
				if(DEBUG) {
					logger.debug("Ping thread interval not specified, using default value [" + INTERVAL +  "ms. ]");
				}
			}
		} catch(EIAppsConfigurationException e) {
			if (DEBUG) {
				logger.debug("A configuration file is missing, using default value for thread multplier [" + INTERVAL + "]");
			}
		}

		pingAllNodesTask = new TimerTask() {
			@Override
			public void run() {
				pingNodes();
			}
		};

		pingAllNodesTimer = new Timer();

		// A unit-test instance stops here with no cache, no ping pool and no scheduled timer. The
		// tests fill the caches themselves, and shutDown tolerates the null pool.
		if (isUnitTest) {
			return;
		}

		try {

			initializeCaches(nodeRegistryFilename);

			// The pool gets one thread per cached node, so every node in a round can be pinged at
			// the same time. A registry with no nodes still gets one thread, as
			// Executors.newFixedThreadPool rejects a size of 0.
			int numThreads = Math.max(1, cache.size());
			pingPool = Executors.newFixedThreadPool(numThreads, new NamedThreadFactory("PingNodeTask"));

			if (TRACE) {
				logger.trace("Creating a thread pool for pinging with [" + numThreads + "].");
			}

			// FOREGROUND THIS SO DON'T HAVE A RACE CONDITION BY THE TIME THIS CONSTRUCTOR IS DONE, THIS MUST HAVE COMPLETED
			// NOTE: Once schedule timer, nothing else uses the global variable pingAllNodesTask
			if (TRACE) {
				logger.trace("Doing initial ping of nodes in file to update map.");
			}
			// The first ping runs on the constructing thread, so node statuses are filled in
			// before the file is rewritten and before getInstance returns.
			pingNodes();
			writeCacheToFile(nodeRegistryFilename); // TODO: Decide where should write the file, also with fileLock
			lastModifiedDate = new Date().getTime();
			// The first timed run waits one full INTERVAL because a round has just completed
			// above.
			pingAllNodesTimer.schedule(pingAllNodesTask, INTERVAL, INTERVAL);

			if (TRACE) {
				logger.trace("NodeRegistry successfully constructed, ping all nodes timer scheduled.");
			}
		}
		catch(JAXBException | EIFileException e) {
			logger.warn("There is an issue with the required configuration file [node-registry.xml], do not expect anything to work properly.");
			if(DEBUG) {
				logger.debug(e);
			}
		}

	}

	/**
	 * The read lock keeps writeCacheToFile, which takes the write lock, from rewriting the file
	 * while it is being unmarshalled.
	 */
	void initializeCaches(String nodeRegistryFilename) throws EIFileException, JAXBException {
		fileReadLock.lock();
		InputStream dataStream = null;
		try {
			dataStream = EIFileUtilities.openAbsoluteOrRelativeFile(thisClassLoader, nodeRegistryFilename);
			Unmarshaller unmarshal = getUnmarshaller(thisClassLoader);
			NodeRegistryConfig registryConfig = (NodeRegistryConfig) unmarshal.unmarshal(dataStream);
			cache = new NodeRegistryCache(registryConfig);

			globalNode = registryConfig.getGlobalNode();

			populateGroupConfig(registryConfig);

		} finally {
			IOUtils.closeQuietly(dataStream);
			fileReadLock.unlock();
		}
	}

	void populateGroupConfig(NodeRegistryConfig registryConfig) {

		// gather the preset group from the xml file
		List<InstitutionGroupConfig> groups = registryConfig.getGroupList();

		// Set to hold all of the institution URIs
		Set<EIURI> allUris = new HashSet<EIURI>();

		if (groups != null) {
			// iterate over the groups and put them in the institution group list
			for (InstitutionGroupConfig aGroup : groups) {

				String displayName = aGroup.getDisplayName();

				// An "All Collections" group stored in the file is not kept as it is. Its URIs are
				// merged into allUris, and the group is rebuilt below from those URIs plus every
				// institution of every node.
				if (displayName.equals(NodeInfoConstants.GROUP_ALL)){
					allUris.addAll(aGroup.getInstitutionURIs()); // add these uris to allUris. We'll construct the "All Collections option out of the final list."
				} else {
					mapDisplayNameToGroup.put(displayName, aGroup);
				}
			}
		}

		List<NodeConfig> nodes = registryConfig.getNodeList();

		// getNodeList must not be null here, unlike the group list, which is checked above.
		for (NodeConfig aNode : nodes) {
			List<InstitutionConfig> institutions = aNode.getInstitutions();
			for (InstitutionConfig anInstitution : institutions) {
				allUris.add(anInstitution.getInstitutionURI());
			}
		}

		// The builder gets its own copy of the set, so allUris is not shared with the stored
		// group.
		InstitutionGroupConfig allGroup = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(NodeInfoConstants.GROUP_ALL, new HashSet<EIURI>(allUris)).build();
		mapDisplayNameToGroup.put(NodeInfoConstants.GROUP_ALL, allGroup);
	}

	/**
	 * Only the node cache and the global node are replaced; the institution groups are left as
	 * they are.
	 */
	void populateMaps(NodeRegistryConfig registryConfig) {
		cache = new NodeRegistryCache(registryConfig);
		globalNode = registryConfig.getGlobalNode();
	}

	// ADDING AND REMOVING NODES -- TRIGGERED BY THE PINGING
	/**
	 * This should NOT be called directly. It should only be called when a node is confirmed to being responding by the pinging operation.
	 * Preconditions: the {@link NodeConfig} bean passed in to this function is known to already exist in the cache (as determined by updateNodeConfig()).
	 * @param updatedNodeConfig A {@link NodeConfig} object.
	 * @param isGlobal a boolean to indicate if the node being added is global.
	 */
	void updateMaps(NodeConfig updatedNodeConfig, boolean isGlobal) {
		// globalNode is reassigned only for global nodes. Other nodes go only into the cache.
		if (isGlobal) {
			globalNode = updatedNodeConfig; // remember this
		}

		cache.putNode(updatedNodeConfig);

		// Propagate the update or the delete to the listeners, provided the trigger to update or delete is present
		lastModifiedDate = new Date().getTime();

		// A status that is neither good nor bad notifies no listener and changes no group, but the
		// cache and the file are still updated.
		boolean isDeletion = NodeStatus.isStatusBad(updatedNodeConfig.getNodeStatus());
		boolean isAddition = NodeStatus.isStatusGood(updatedNodeConfig.getNodeStatus());

		// Listeners are called while the queue's monitor is held, so a listener that blocks also
		// holds up any other updateMaps call.
		synchronized(listenerQueue) {
			for (NodeRegistryListener aListener : listenerQueue) {
				if (isAddition) {
					// propagate events (if new institution added or node being updated, must come in with node status of NODE_OK to trigger)
					aListener.onNodeRegistryUpdate(updatedNodeConfig);
				}
				if (isDeletion) {
					// propagate events (if institution not found this time it is being deleted, must come in with node status to trigger)
					aListener.onNodeRegistryRemove(updatedNodeConfig);
				}
			}
		}

		if(isAddition) {
			// With a null display name, only the "All Collections" group gains this node's
			// institutions.
			addInstitutionGroup(updatedNodeConfig, null); //do not add a new instutution for null
		}
		if (isDeletion) {
			removeInstitutionGroup(updatedNodeConfig);
		}

		// Every accepted node update is written to the registry file straight away.
		writeCacheToFile(nodeRegistryFilename);
	}

	/**
	 * Add a new institution group. If the display name is null, only update the "All Collections" group.
	 * Otherwise update the group with the given name.
	 * @param updatedNodeConfig a {@link NodeConfig} bean containing the new mapping.
	 * @param displayName The name of the proposed group.
	 */
	public void addInstitutionGroup(NodeConfig updatedNodeConfig, String displayName){
		// get the institution list from the updated node config
		List<InstitutionConfig> updatedInstitutions = updatedNodeConfig.getInstitutions();

		// transfer to a set
		Set<EIURI> updatedURIs = new HashSet<EIURI>();
		for (InstitutionConfig institution : updatedInstitutions) {
			updatedURIs.add(institution.getInstitutionURI());
		}

		//update named group, if we have one
		InstitutionGroupConfig group;
		if(displayName != null) { //if this is not a test without a group
			// The group is removed first and put back after it is rebuilt, so the map always ends
			// up holding a freshly built group under the same name.
			group = mapDisplayNameToGroup.remove(displayName);

			if (group == null) {
				group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(displayName, updatedURIs).build();
			} else {
				Set<EIURI> existingURIs = group.getInstitutionURIs();
				if (existingURIs != null) {
					// if the group previously exists, add the new institutions to the existing list
					updatedURIs.addAll(existingURIs);
					group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(displayName, updatedURIs).build();
				} else {
					// not sure if this case could ever occur, but its probably best to handle it
					logger.warn("An institution group config was previously created without any URIs [" + displayName + "]. Creating a new one now with institutions.");
					group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(displayName, updatedURIs).build();
				}
			}

			mapDisplayNameToGroup.put(displayName, group);  // TODO: change the insition group bean to have a name instead of it being the map key
		}

		// Unused, but keep for backwards compatibility -- remove later?
		InstitutionGroupConfig old_all_group = mapDisplayNameToGroup.get(NodeInfoConstants.GROUP_ALL_OLD);
		if (old_all_group != null){
			// rebuild the legacy "All Institutions" entry
			old_all_group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(NodeInfoConstants.GROUP_ALL, old_all_group.getInstitutionURIs()).build();
			mapDisplayNameToGroup.put(NodeInfoConstants.GROUP_ALL_OLD, old_all_group);
		}

		InstitutionGroupConfig all_group = mapDisplayNameToGroup.get(NodeInfoConstants.GROUP_ALL);
		if (all_group == null) {

			logger.warn("The all institution group was never created, creating now.");
			all_group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(NodeInfoConstants.GROUP_ALL, updatedURIs).build();
			mapDisplayNameToGroup.put(NodeInfoConstants.GROUP_ALL, all_group);

		} else {

			// add all of the institutions to the "All Collections" group
			Set<EIURI> allURIs = all_group.getInstitutionURIs();
			// The new URIs are added to the existing group's set first, and a new group is then
			// built from that set.
			allURIs.addAll(updatedURIs);
			all_group = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(NodeInfoConstants.GROUP_ALL, allURIs).build();
			mapDisplayNameToGroup.put(NodeInfoConstants.GROUP_ALL, all_group);
		}
	}

	/**
	 * Removes the institutions of the given node from every institution group, and eliminates groups that end up empty.
	 * Assumes that the updatedNodeConfig has at least one institutionconfig bean.
	 * @param updatedNodeConfig
	 */
	public void removeInstitutionGroup(NodeConfig updatedNodeConfig) {
		List<InstitutionConfig> removeInstitutions = updatedNodeConfig.getInstitutions();
		List<EIURI> removeURIs = new ArrayList<EIURI>();
		for (InstitutionConfig institution : removeInstitutions) {
			removeURIs.add(institution.getInstitutionURI());
		}

		// getInstitutionGroups returns a copy, so the removals and puts inside the loop do not
		// disturb this iteration.
		List<InstitutionGroupConfig> instiutionGroups = getInstitutionGroups();

		Set<EIURI> members = null;
		String displayName = null;
		InstitutionGroupConfig updatedGroup = null;

		for (InstitutionGroupConfig group : instiutionGroups) {
			// The members are copied, so the set inside the old group is never changed.
			members = new HashSet<EIURI>(group.getInstitutionURIs());

			if (members != null) {
				members.removeAll(removeURIs);

				// get the name and remove the group
				displayName = group.getDisplayName();
				mapDisplayNameToGroup.remove(displayName);

				// if there are members, construct a group with the old display name
				if (members.size() > 0) {
					updatedGroup = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(displayName, members).build();
					mapDisplayNameToGroup.put(displayName, updatedGroup);
				}
			}
		}
	}

	/**
	 * Listener will be notified by triggered events when institution added or deleted.
	 */
	@Override
	public void addListener(NodeRegistryListener listener) {
		listenerQueue.add(listener);
	}

	// RETRIEVING NODES AND INSTITUTIONS INFO
	@Override
	public InstitutionConfig getInstitutionConfig(String institutionUriString) {
		EIURI institutionURI = EIURI.create(institutionUriString); // this can throw IllegalArgumentException
		NodeConfig nodeConfig = getNodeConfigForInstitution(institutionURI);
		if (nodeConfig == null){
			logger.warn("There is no node in the cache for [" + institutionUriString + "]");
			return null;
		}

		InstitutionConfig result = nodeConfig.getOneInstitution(institutionURI);
		if (null == result) {
			logger.warn("Trying to retrieve an institution config for an eiuri that does not exist in the map. [" + institutionUriString + "]");
			return null;
		}
		return result;
	}

	@Override
	public NodeConfig getNodeConfigForInstitution(String institutionUriString) {
		EIURI institutionURI = EIURI.create(institutionUriString); // this can throw IllegalArgumentException
		return getNodeConfigForInstitution(institutionURI);
	}

	@Override
	public NodeConfig getNodeConfigForInstitution(EIURI institutionURI) {
		NodeConfig nodeForInstitutionURI = cache.getNodeForInstitutionURI(institutionURI);
		if (nodeForInstitutionURI == null) {
			logger.warn("There is no node in the cache for the institution [" + institutionURI + "]");
			return null;
		}
		// Callers receive a clone, so changes they make never reach the cached node.
		return NodeConfig.clone(nodeForInstitutionURI);
	}

	@Override
	public NodeConfig getNodeConfig(String nodeUrlString) {
		NodeConfig node = cache.getNode(nodeUrlString);
		if (node == null) {
			logger.warn("There is no node in the cache for [" + nodeUrlString + "]");
			return null;
		}
		return NodeConfig.clone(cache.getNode(nodeUrlString));
	}

	@Override
	public List<InstitutionGroupConfig> getInstitutionGroups() {
		return new ArrayList<InstitutionGroupConfig>(mapDisplayNameToGroup.values());
	}

	/**
	 * Use this method with caution! The contract with this service is to only return a copy of the InstitutionGroupConfig.
	 * However, this method is use (and can be used) internally and with trusted callers to return the original looked up object.
	 * @param displayName
	 * @return
	 */
	public InstitutionGroupConfig getInstitutionGroup(String displayName) {
		// This returns the stored object itself, not a copy, so changes made by the caller go
		// straight into the map.
		return mapDisplayNameToGroup.get(displayName);
	}

	@Override
	public NodeConfig getGlobalNodeConfig() {
		if (globalNode != null) {
			return NodeConfig.clone(globalNode);
		}
		return null;
	}

	public String getGlobalNodeURL() {
		// This needs a global node; without one, getGlobalNodeConfig returns null and the call
		// fails on it.
		return getGlobalNodeConfig().getNodeUrlString();
	}

	public List<String> getNodeUrlStrings() {
		return cache.getNodeUrlStrings();
	}

	@Override
	public List<NodeConfig> getNodeConfigs() {
		List<NodeConfig> results = new ArrayList<NodeConfig>();
		List<NodeConfig> nodes = cache.getNodeConfigs();
		for (NodeConfig aNode : nodes) {
			results.add(NodeConfig.clone(aNode));
		}
		return results;
	}

	public List<InstitutionConfig> getAllInstitutionConfigs() {
		return cache.getInstitutionConfigs();
	}

	@Override
	public List<EIEntity> getInstitutionEntities() {
		List<InstitutionConfig> configs = getAllInstitutionConfigs();
		List<EIEntity> results = new ArrayList<EIEntity>();
		for(InstitutionConfig config: configs) {
			results.add(EIEntity.create(config.getInstitutionURI(), config.getLabel()));
		}
		return results;
	}

	public long getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	@Override
	public NodeStatus getNodeStatusForInstance(EIURI instanceURI) {

		String hostUrl = CommonServicesUtil.getHostUrlFromInstanceURI(instanceURI);
		if (hostUrl == null) {
			logger.warn("Unable to parse host url for the instance [" + instanceURI.toString() + "]");
			return NodeStatus.STATUS_NOT_RESPONDING;
		}

		NodeConfig nodeForInstance = cache.getNode(hostUrl);
		if (nodeForInstance == null) {
			logger.info("There is no node in the cache for the instance [" + instanceURI + "]");
			return NodeStatus.STATUS_NOT_RESPONDING;
		}
		return nodeForInstance.getNodeStatus();
	}

	/**
	 * This is to indicate that a harvest for the institution has been performed but it failed to gather any instances.
	 */
	@Override
	public void updateEmptyHarvest(EIURI institutionURI, String lastHarvestDate) {
		cache.updateEmptyHarvest(institutionURI, lastHarvestDate);
	}

	/**
	 * Records harvest information for an institution, either on the global node or in the cache.
	 */
	@Override
	public void updateHarvestInfo(EIURI institutionURI, int lastHarvestSize, String lastHarvestDate, String lastIndexDate) {

		// globalNode must be set before this runs. The global node's institutions are updated into
		// a new globalNode under this service's monitor, while every other institution is updated
		// through the cache.
		if(globalNode.getOneInstitution(institutionURI) != null) {
			synchronized(this) {
				globalNode = globalNode.updateInstitutionHarvest(institutionURI, lastHarvestSize, lastHarvestDate, lastIndexDate);
			}
		} else {
			cache.updateHarvest(institutionURI, lastHarvestSize, lastHarvestDate, lastIndexDate);
		}
	}

	public boolean updateNodeConfig(NodeConfig updatedNode) {
		// Ensure that a valid node has been passed in
		if (updatedNode != null) {

			// check if the valid node has a URL
			if (updatedNode.getNodeUrlString() != null && !updatedNode.getNodeUrlString().isEmpty()) {

				// Any node whose URL contains "global", in any letter case, is treated as the
				// global node.
				if (updatedNode.getNodeUrlString().toLowerCase().contains("global")) {
					updateMaps(updatedNode, true);
				} else {
					updateMaps(updatedNode, false);
				}

				return true;

			} else {
				if (DEBUG) {
					logger.debug("Unable to update a node without a valid url [" + updatedNode.toString() + "]");
				}
				return false;
			}

		} else {
			if (DEBUG) {
				logger.debug("Unable to update a null node.");
			}
			return false;
		}
	}

	public boolean updateInstitutionGroupConfig(
			InstitutionGroupConfig updatedGroupConfig) {
		// Ensure that a valid instituion has been passed in
		if (updatedGroupConfig != null) {

			// check if the object contains a valid display name
			if (updatedGroupConfig.getDisplayName() != null && !updatedGroupConfig.getDisplayName().isEmpty()) {

				// check if we already have a group with the given name
				mapDisplayNameToGroup.containsKey(updatedGroupConfig.getDisplayName());
				// If the name already exists, the stored URIs are merged with the new ones rather
				// than replaced; otherwise the given group object is stored as it is.
				if (mapDisplayNameToGroup.containsKey(updatedGroupConfig.getDisplayName())) {

					// if so, update the institution list of that object and replace it
					Set<EIURI> mergedURIs = mapDisplayNameToGroup.get(updatedGroupConfig.getDisplayName()).getInstitutionURIs();
					mergedURIs.addAll(updatedGroupConfig.getInstitutionURIs());
					InstitutionGroupConfig mergedGroupConfig = new InstitutionGroupConfig.InstitutionGroupConfigBuilder(updatedGroupConfig.getDisplayName(), mergedURIs).build();
					mapDisplayNameToGroup.put(mergedGroupConfig.getDisplayName(), mergedGroupConfig);

				} else {
					// otherwise, simply add the new group
					mapDisplayNameToGroup.put(updatedGroupConfig.getDisplayName(), updatedGroupConfig);
				}

				return true;
			} else {
				if (DEBUG) {
					logger.debug("Unable to update an institution group config without a valid display name [" + updatedGroupConfig.toString() + "]");
				}
				return false;
			}

		} else {
			if (DEBUG) {
				logger.debug("Unable to update a null institution group config.");
			}
			return false;
		}
	}

	// Returns null and logs a warning if the XML cannot be generated.
	public String getMarshalledNodeConfig(String nodeUrlString) {

		NodeConfig nodeConfig = getNodeConfig(nodeUrlString);

		StringWriter writer = new StringWriter();
		String xml;
		String schemaFilename;
		File schemaFile;
		SchemaFactory factory;
		Schema schema = null;

		factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schemaFilename = EIFileUtilities.getAbsoluteFilename(thisClassLoader, NodeConfig.NODE_CONFIG_XSD);
		schemaFile = new File(schemaFilename);

		try {
			// Schema validation is optional. Without the NodeConfig.xsd file, the XML is still
			// produced, just unvalidated.
			schema = factory.newSchema(schemaFile);
		} catch (SAXException e) {
			if (DEBUG) {
				logger.debug("Unable to generate schema to validate NodeRegistryConfig. Proceeding without validation", e);
			}
		}

		try {
			JAXBContext context = JAXBContext.newInstance(NodeConfig.class);
			Marshaller marshal = context.createMarshaller();
			if (schema != null) {
				marshal.setSchema(schema);
			}
			marshal.marshal(nodeConfig, writer);
			xml = writer.toString();
		} catch (JAXBException | IllegalArgumentException e) { // IllegalArgumentException: no node for the URL
			xml = null;
			logger.warn("Unable to generate XML for node [" + nodeUrlString + "].");
			if (DEBUG) {
				logger.debug(e);
			}
		} finally {
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
				// do nothing
			}
		}

		return xml;
	}

	// Returns the current registry as XML, or null if it cannot be generated.
	public String getMarshalledNodeRegistry() {

		NodeRegistryConfig currentRegistryConfig = getCurrentRegistryConfig();
		StringWriter writer = new StringWriter();
		String xml;

		try {
			Marshaller marshaller = getMarshaller(thisClassLoader);
			marshaller.marshal(currentRegistryConfig, writer);
			xml = writer.toString();
		} catch (JAXBException e) {
			logger.warn("Unable to generate XML for NodeRegistryConfig.");
			if (DEBUG) {
				logger.debug(e);
			}
			xml = null;
		} finally {
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
				// do nothing
			}
		}

		return xml;

	}

	// Finds the first Node that has an URL with a host with hostname equal to specified. When in doubt or many to choose
	// from just return the first one.
	public NodeConfig getNodeConfigForHostname(String hostname){

		if (hostname == null){
			logger.warn("Trying to retrieve a node for a null hostname.");
			return null;
		}

		NodeConfig foundConfig = null;

		// The first match in cache order wins. Hosts are compared ignoring case, and node URLs
		// that cannot be parsed are logged and skipped.
		for (NodeConfig config : cache.getNodeConfigs()) {
			String urlString = config.getNodeUrlString();
			try {
				URL nodeUrl = new URL(urlString);
				if (hostname.equalsIgnoreCase(nodeUrl.getHost())) {
					foundConfig = config;
					break;
				}
			}
			catch (MalformedURLException e) {
				logger.warn("Couldn't create proper URL object with NodeConfig.getNodeUrlString(): " + urlString + " -- exception: " + e.toString());
			}
		}

		return foundConfig;
	}

	/* PRIVATE METHODS */
	private void writeCacheToFile(String nodeRegistryFilename) {
		writeCacheToFile(thisClassLoader, nodeRegistryFilename);
	}

	void writeCacheToFile(ClassLoader classLoader, String nodeRegistryFilename) {

		// The registry snapshot is built before the file lock is taken, so the lock is held only
		// for the backup and the write.
		NodeRegistryConfig currentRegistryConfig = getCurrentRegistryConfig();

		fileWriteLock.lock();

		StringWriter writer = null;

		try {

			// true tells backupFile that the write lock is already held, so it does not lock or
			// unlock it again.
			backupFile(classLoader, nodeRegistryFilename, true); // Force back up file creation during write lock

			writer = new StringWriter();

		    JAXB.marshal(currentRegistryConfig, writer);

			String absolutePath = EIFileUtilities.getAbsoluteFilename(thisClassLoader, nodeRegistryFilename);
			boolean cacheOkay = EIFileUtilities.writeTextFile(classLoader, absolutePath, writer.toString());
			if (cacheOkay) {
				if (TRACE) {logger.trace("File saved");}
			} else {
				if (TRACE) {logger.trace("File not saved");}
			}
		} catch (EIFileException e) {
			logger.warn("Unable to save current state of node registry, could not open/locate file for saving. Registry file will be out of date.");
			if (DEBUG) logger.debug(e);
			// The finally block below still runs after this return, so the write lock is always
			// released.
			return;
		} finally {
			try {
				if (null != writer) {
					writer.flush();
					writer.close();
				}
			} catch (IOException e) {
				logger.warn("Unable to complete saving of current state of node registry, could not close file for saving. Registry file could be out of date.");
				if (DEBUG) logger.debug(e);
			}
			fileWriteLock.unlock();
		}
	}

	/**
	 * Internal use only. Construct a {@link NodeRegistryConfig} from the cache and field values.
	 * @return an in-memory {@link NodeRegistryConfig} object.
	 */
	private NodeRegistryConfig getCurrentRegistryConfig() {
		// Get a list of the current {@link NodeConfig}s.
		List<NodeConfig> nodes = cache.getNodeConfigs();

		// The global node is written separately, so leave it out of the node list.
		// The cache's copy is found by URL, as pings and harvests change it apart from the field.
		NodeConfig cachedGlobalNode = (globalNode != null) ? cache.getNode(globalNode.getNodeUrlString()) : null;
		if (nodes.contains(cachedGlobalNode)) {
			// The global node is removed from the list because it is written separately through
			// global(); leaving it in would write it twice.
			nodes.remove(cachedGlobalNode);
		}

		NodeConfig [] nodeArray = new NodeConfig[(nodes.size())];
		nodes.toArray(nodeArray);
		// Sorting requires NodeConfig to be comparable, and it gives the file the same node order
		// on every write.
		Arrays.sort(nodeArray);

		NodeRegistryConfig currentRegistryConfig = new NodeRegistryConfig.NodeRegistryConfigBuilder(Arrays.asList(nodeArray)).global(globalNode)
				.groupList(new ArrayList<InstitutionGroupConfig>(mapDisplayNameToGroup.values()))
				.build();
		return currentRegistryConfig;
	}

	/**
	 * Back up the specified filename's contents. Uses filename + ".bak" to write backup file. The resultant backup file is returned for testing purposes.
	 * @param classLoader
	 * @param filename
	 * @param fileLockAcquired 
	 * @return
	 */
	String backupFile(ClassLoader classLoader, String filename, boolean fileLockAcquired) {
		boolean backupOkay = false;
		
		// The lock is taken here only when the caller does not already hold it. Every exit path
		// below releases it under the same condition.
		if (!fileLockAcquired) {
			fileWriteLock.lock();
		}
		
		String absolutePath = EIFileUtilities.getAbsoluteFilename(thisClassLoader, filename);
		String backupFilename = absolutePath + NodeInfoConstants.BACKUP_SUFFIX;
		File backupFile = new File(backupFilename);
		
		// An empty backup file is created first so that the copy below has a target.
		if (!backupFile.exists()) {
			try {
				backupFile.createNewFile();
			} catch (IOException e) {
				logger.info("Unable to create backup file, could not back up registry file.");
				if (!fileLockAcquired) {
					fileWriteLock.unlock();
				}
				return null;
			}
		}
		
		try {
			// The source is read by its original name through the class loader, while the backup
			// is written to the absolute path with ".bak" added.
			String contents = EIFileUtilities.loadTextFile(classLoader, filename);
			backupOkay = EIFileUtilities.writeTextFile(classLoader, backupFilename, contents);
			
		} catch (EIFileException e) {
			logger.info("Failed to back up registry file");
			// keep going
		} finally {
			if (!fileLockAcquired) {
				fileWriteLock.unlock();
				if (TRACE) logger.trace("File write lock released.");
			}
			if (backupOkay) {
				if (TRACE) {logger.trace("Node registry file successfully backed up.");}
			} else {
				// A null return means no backup was written, for example when the read or the
				// write failed.
				backupFilename = null;
			}
		}

		return backupFilename;
	}

	// TODO: Note that there's nothing here or elsewhere to limit the number of threads to ONE. This is the responsibility of the client creating the Timer object
	// TODO: change this, ping should never be blocking. If a ping is started while one is running, just return. User will have to be okay with that.
	void pingNodes() {

		// If we know we're shutting down, don't bother re-scheduling
		if (shuttingDown) {
			return;
		}

		// The loop works on a list of URLs from the cache, and each node is looked up again by its
		// URL.
		List<String> nodeUrlStrings = cache.getNodeUrlStrings();

		String url;
		NodeConfig node;
		PingSingleNodeTask pingTask;
		Future<Boolean> pingFuture;
		for(Iterator<String> iter = nodeUrlStrings.iterator(); iter.hasNext();) {

			// Don't get another node url string if we're shutting down.
			if (shuttingDown) {
				return;
			}

			url = iter.next();
			node = cache.getNode(url);

			// Only out-of-service nodes are skipped. Nodes that are not responding are still
			// pinged so they can recover.
			if (node.getNodeStatus().equals(NodeStatus.STATUS_OUT_OF_SERVICE)) { //we are pinging even NOT_RESPONDING
				continue;
			}

			if (!shouldNodeBePinged(node)) {
				continue;
			}

			pingFuture = null;
			pingTask = null;

			/* Even if we won't wait to get a result, we won't create a new thread to ping an already scheduled node.*/
			if (nodesInPingress.contains(url)) {
				if (DEBUG) { logger.debug("Trying to ping a node that has already been scheduled for pinging. Please check node-registry.xml for possible node duplciation [" + url + "]."); }
				// This return ends the whole round. The remaining nodes are not submitted, and
				// processPingTaskResults is not called this time.
				return; // stop here, a ping for this node is already scheduled
			}

			pingTask = new PingSingleNodeTask(url, pingSessionId);
			// Each task is recorded in nodesInPingress and in the future map, so
			// processPingTaskResults can find it and later pings can detect it.
			pingFuture = pingPool.submit(pingTask);
			nodesInPingress.add(url);
			mapFuturePingsToTask.put(pingFuture, pingTask);
		}

		// Now process the results
		processPingTaskResults();

	}

	boolean shouldNodeBePinged(NodeConfig node) {

		if (node == null) {
			return false;
		}

		// When lastHeardFrom is null, lastPinged stays at 0, the elapsed time is huge, and the
		// node is always pinged.
		long lastPinged = 0;

		String lastHeardFrom = node.getLastHeardFrom();
		try {
			if (lastHeardFrom != null) {
				// This value marks a node that has never been heard from, and such a node is
				// always pinged.
				if (NodeInfoConstants.INFO_UNKNOWN.equals(lastHeardFrom)) {
					return true;
				}
				lastPinged = NodeInfoConstants.CONFIG_DATE_FORMAT.parse(lastHeardFrom).getTime();
			}
		} catch (ParseException e) { // if the timestamp on the node can't be parsed, don't even waste the time pinging it.
			if (TRACE) logger.trace("[" + node.getNodeUrlString() + "] has an ill-formed lastHeardFrom date [" + lastHeardFrom + "]");
			return false;
		}


		long elapsedInterval = System.currentTimeMillis() - lastPinged;

		// The comparison is strict: with an INTERVAL of 60000, a node heard from exactly 60000 ms
		// ago is not pinged yet.
		return elapsedInterval > INTERVAL;

	}

	/**
	 * Get results back from the ping. Any exceptions caused by forcing a result at ping thread will be swallowed. They could happen
	 * if the client cancels, throws an error.  Again, this reporting if there was an exception will only be logged if debug is set.
	 */
	void processPingTaskResults() {

		// The timeout applies to each future separately, so a round can wait up to 90 s for every
		// node that hangs, one after another.
		long timeout = 90 * 1000; // 90 seconds

		// The decorated map's monitor is held for the whole pass, so no other thread can change
		// the set of futures while the results are being read.
		synchronized(mapFuturePingsToTask) {

			for (Future<Boolean> afuture : mapFuturePingsToTask.keySet()) {

				PingSingleNodeTask task = mapFuturePingsToTask.get(afuture);
				boolean taskOk = false;
				boolean getExceptionThrown = false;

				try {
					taskOk = afuture.get(timeout, TimeUnit.MILLISECONDS).booleanValue();

				} catch (InterruptedException e) { //interrupted while trying to retrieve
					if (DEBUG) {
						logger.debug("Interrupted while pinging [" + task.toString() + "]");
					}
					if (TRACE) {
						logger.trace(e);
					}
					getExceptionThrown = true;

				} catch (ExecutionException e) { // e is an exception thrown by thread
					if (DEBUG) {
						logger.debug("An exception occurred while pinging [" + task.toString() + "]");
					}
					if (TRACE) {
						logger.trace(e);
					}
					getExceptionThrown = true;
				} catch (TimeoutException e) {
					if (DEBUG) {
						logger.debug("Timed out while pinging [" + task.toString() + "]");
					}
					if (TRACE) {
						logger.trace(e);
					}
					getExceptionThrown = true;
				}

				// On shutdown, the method returns without clearing the maps, and the remaining
				// results are dropped.
				if (shuttingDown) {
					return;
				}

				String nodeUrlString = task.getPingNodeUrlString();
				if (taskOk) {
					// Update node information
					cache.updateNodeSystemInfo(nodeUrlString, task.getUpdatedOntologyVersion(), task.getUpdatedSoftwareVersion());
					cache.updateNodeStatus(nodeUrlString, NodeStatus.STATUS_RUNNING);
					if (task.isPublicSparqlEndpointAvailable()) {
						cache.updateSparqlerStatus(nodeUrlString, SparqlerStatus.SPARQLER_STATUS_RUNNING);
					} else {
						cache.updateSparqlerStatus(nodeUrlString, SparqlerStatus.SPARQLER_STATUS_NOT_RUNNING);
					}
				} else {
					cache.updateNodeStatus(nodeUrlString, NodeStatus.STATUS_NOT_RESPONDING);
					cache.updateSparqlerStatus(nodeUrlString, SparqlerStatus.SPARQLER_STATUS_NOT_RUNNING);

					if (!getExceptionThrown) if (DEBUG) {
						logger.debug("Unable to reach [" + task.toString() + "], assuming node is nonresponsive.");
					}
				}
			}

			// Clearing both collections lets the next round submit the same nodes again.
			mapFuturePingsToTask.clear();
			nodesInPingress.clear();
		}
	}

	@Override
	public List<NodeConfig> getAllNodeConfigs() {
		List<NodeConfig> result = new ArrayList<NodeConfig>();
		// The global node always comes first, and this entry is null when there is no global node.
		result.add(getGlobalNodeConfig());
		result.addAll(getNodeConfigs());
		return result;
	}

	@PreDestroy
	@Override
	public void shutDown() {
		// The flag is set first, so the loops in pingNodes and processPingTaskResults stop at
		// their next check.
		shuttingDown = true;

		if (pingPool != null) {
			// shutdownNow interrupts any pings still running.
			pingPool.shutdownNow();
		}

		if (pingAllNodesTimer != null) {
			pingAllNodesTimer.cancel();
		}

		connMgr.removeConnectionProvider(pingSessionId);
	}

	static boolean isShuttingDown() {
		return shuttingDown;
	}

	// DOWNLOAD NODE REGISTRY
	public static Unmarshaller getUnmarshaller(ClassLoader loader) throws JAXBException {
		// If the schema cannot be loaded, the unmarshaller reads the file without validating it.
		Schema schema = getSchema(loader);
		JAXBContext context = JAXBContext.newInstance(NodeRegistryConfig.class);
		Unmarshaller unmarshal = context.createUnmarshaller();
		if (schema != null) {
			unmarshal.setSchema(schema);
		}
		return unmarshal;
	}

	public static Marshaller getMarshaller(ClassLoader loader) throws JAXBException {
		Schema schema = getSchema(loader);
		JAXBContext context = JAXBContext.newInstance(NodeRegistryConfig.class);
		Marshaller marshal = context.createMarshaller();
		if (schema != null) {
			marshal.setSchema(schema);
		}
		return marshal;
	}

	private static Schema getSchema(ClassLoader loader) {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		String schemaFilename = EIFileUtilities.getAbsoluteFilename(loader, NodeRegistryConfig.NODE_REGISTRY_CONFIG_XSD);
		File schemaFile = new File(schemaFilename);
		Schema schema = null;
		try {
			schema = factory.newSchema(schemaFile);

		} catch (SAXException e) {
			logger.info("Unable to generate schema to validate NodeRegistryConfig. Proceeding without validation");
			if (DEBUG) logger.debug(e);
		}
		return schema;
	}

	/**
	 *
	 * A listener interface that will get notified when to add/update/remove a node.
	 */
	public static interface NodeRegistryListener {

		/**
		 *
		 * Called by NodeRegistryService when there is new information for a node that should be added to an internal list/set/map/etc.
		 * @param nodeConfig NodeConfig object that was added (or modified)
		 */
		public void onNodeRegistryUpdate(NodeConfig nodeConfig);

		/**
		 * Called by NodeRegistryService when a node should be removed from an internal list/set/map/etc.
		 * @param nodeConfig NodeConfig object that should be removed.
		 */
		public void onNodeRegistryRemove(NodeConfig nodeConfig);

	}
}
