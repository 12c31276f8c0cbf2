package org.dorrorix.services.nodeinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeRegistryConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.common.util.nodeinfo.SparqlerStatus;
import org.dorrorix.model.EIURI;

/**
 * Caches node configurations in memory keyed by node URL, with a read-write lock per node and an
 * index from institution URI to the URL of the node that serves it. Methods that read or change
 * one node look its lock up and do nothing, or return null, when it is missing. Changes run under
 * the node's write lock and single-node reads under its read lock. The update methods ask the
 * cached NodeConfig for a changed copy and store it back through putNode under the same write
 * lock, which the reentrant lock allows. Lookups by institution go through the index first and
 * then to the node.
 */
public final class NodeRegistryCache implements Serializable {
	private static final long serialVersionUID = 4616617127240604356L;
	private static final Log logger = LogFactory.getLog(NodeRegistryCache.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	
	/**
	 * One lock per node URL; putNode adds an entry on first insert and removeNode drops it after
	 * the node has left the cache.
	 */
	private final Map<String, ReentrantReadWriteLock> locker;
	private final Map<String, NodeConfig> cache;
	/**
	 * Each institution URI maps to one node URL; the first node to claim it keeps it.
	 */
	private final Map<EIURI, String> institutionUriToNodeUrlString;

	
	
	/**
	 * The global node is stored before the list, so it wins any institution URI that a listed node
	 * also claims. The node list is iterated directly and must not be null.
	 */
	public NodeRegistryCache(NodeRegistryConfig registryConfig) {
		this.locker = new ConcurrentHashMap<String, ReentrantReadWriteLock>();
		this.cache = new ConcurrentHashMap<String, NodeConfig>();
		this.institutionUriToNodeUrlString = new ConcurrentHashMap<EIURI, String>();
		
		NodeConfig globalNode = registryConfig.getGlobalNode();
		if(globalNode != null) {
			putNode(globalNode);
		}
		
		List<NodeConfig> nodes = registryConfig.getNodeList();
		for (NodeConfig node : nodes) {
			putNode(node);
		}
	}
	
	public void putNode(NodeConfig node) {
		if(node == null) {
			if(DEBUG) logger.debug("Trying to add a null node. Nothing to do.");
			return;
		}
		
		String nodeUrlString = node.getNodeUrlString();
		
		
		// An existing lock means the node is cached and is replaced; a missing one means a first
		// insert.
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			try {
				rwLock.writeLock().lock();
				// The returned old node supplies the institutions to compare against the
				// replacement.
				NodeConfig oldNode = this.cache.put(nodeUrlString, node);
				// Only the mappings of institutions the replacement drops are cleared, so a lookup by
				// institution, which takes no lock, never misses one the replacement keeps.
				for(InstitutionConfig oldInstitution : oldNode.getInstitutions()) {
					if(node.getOneInstitution(oldInstitution.getInstitutionURI()) == null) {
						institutionUriToNodeUrlString.remove(oldInstitution.getInstitutionURI());
					}
				}
				
				for(InstitutionConfig institution : node.getInstitutions()) {
					// The first node to claim an institution URI keeps it; later claims are logged
					// and skipped, but the node itself is still stored. Kept institutions are not
					// duplicates of themselves.
					String claimedBy = institutionUriToNodeUrlString.get(institution.getInstitutionURI());
					if(claimedBy!=null && !claimedBy.equals(nodeUrlString)){
						logger.error("*** Two institutions with duplicate URI: " + institutionUriToNodeUrlString.get(institution.getInstitutionURI()) + "and: " + institution.getInstitutionURI());
						logger.error("*** Not adding second config: "+ institution);
					} else {  
						institutionUriToNodeUrlString.put(institution.getInstitutionURI(), nodeUrlString);
					}					
				}
			} finally {
				rwLock.writeLock().unlock();				
			}
		} else {
			// The node and its lock are stored before the lock is taken, so the write lock here
			// covers only the index entries.
			ReentrantReadWriteLock newLock = new ReentrantReadWriteLock();
			
			this.cache.put(nodeUrlString, node);
			this.locker.put(nodeUrlString, newLock);
			
			try {
				newLock.writeLock().lock();
				for(InstitutionConfig institution : node.getInstitutions()) {
					// In this branch any existing mapping counts as a conflict. If node A already
					// holds institution X and node B also lists X, X stays on A and B is cached
					// without it.
					if(institutionUriToNodeUrlString.get(institution.getInstitutionURI())!=null){
						logger.error("*** Two institutions with duplicate URI: " + institutionUriToNodeUrlString.get(institution.getInstitutionURI()) + "and: " + institution.getInstitutionURI());
						logger.error("*** Not adding second InstitutionConfig!!!");
					} else  {
						institutionUriToNodeUrlString.put(institution.getInstitutionURI(), nodeUrlString);
					}
				}
			} finally {
				newLock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Index entries are removed for the institutions listed by the given node, each by URI, and
	 * the cache entry is removed by the node's URL.
	 */
	public void removeNode(NodeConfig node) {
		if(node == null) {
			if(DEBUG) logger.debug("Trying to remove a null node. Nothing to do.");
			return;
		}
		
		String nodeUrlString = node.getNodeUrlString();
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			try {
				rwLock.writeLock().lock();
				cache.remove(nodeUrlString);
				for(InstitutionConfig institution : node.getInstitutions()) {
					institutionUriToNodeUrlString.remove(institution.getInstitutionURI());
				}
			} finally {
				rwLock.writeLock().unlock();
			}
			
			// Removed after the write lock is released; from then on every lock-checking method
			// treats this URL as absent.
			locker.remove(nodeUrlString);
		} else {
			if(DEBUG) logger.debug("Trying to remove a node that does not exist in the cache " + nodeUrlString + ".");
		}
	}
	
	/**
	 * Returns null both for a null URL and for a URL with no lock. A null URL is what
	 * getNodeForInstitutionURI passes for an unmapped institution.
	 */
	public NodeConfig getNode(String nodeUrlString) {
		if(nodeUrlString == null) {
			logger.warn("Trying to remove a null nodeUrlString. Doing nothing.");
			return null;
		}
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			try {
				rwLock.readLock().lock();
				return cache.get(nodeUrlString);
			} finally {
				rwLock.readLock().unlock();
			}
		}
		logger.warn("Node does not exist in cache " + nodeUrlString);
		return null;
	}
	
	public void updateNodeSystemInfo(String nodeUrlString, String ontologyVersion, String softwareVersion) {
		if(nodeUrlString==null) {
			if(DEBUG) logger.debug("Trying to update a null node. Nothing to do.");
			return;
		}
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			NodeConfig updatedNode;
			try {
				rwLock.writeLock().lock();
				NodeConfig node = cache.get(nodeUrlString);
	
				// A non-null result replaces the cached node through putNode while the write lock is
				// held (putNode takes it again), so no other update reads the node in between.
				updatedNode = node.updateSystemInfo(ontologyVersion, softwareVersion);
				// When NodeConfig returns null, the cached node is left as it is.
				if(updatedNode != null) {
					putNode(updatedNode);
				}
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			if(DEBUG) logger.debug("Trying to update system information for a node that does not belong in the cache ["+nodeUrlString+"]");
		}
	}
	
	public void updateNodeStatus(String nodeUrlString, NodeStatus status) {
		if(nodeUrlString==null) {
			if(DEBUG) logger.debug("Trying to update a null node. Nothing to do.");
			return;
		}
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			NodeConfig updatedNode;
			try {
				rwLock.writeLock().lock();
				NodeConfig node = cache.get(nodeUrlString);
	
				// Same read, copy and store-back pattern as updateNodeSystemInfo, here for the
				// node status.
				updatedNode = node.updateNodeStatus(status);
				if(updatedNode != null) {
					putNode(updatedNode);
				}
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			if(DEBUG) logger.debug("Trying to update status for a node that does not belong in the cache ["+nodeUrlString+"]");
		}
	}

	public void updateSparqlerStatus(String nodeUrlString, SparqlerStatus status) {
		if(nodeUrlString==null) {
			if(DEBUG) logger.debug("Trying to update a null node. Nothing to do.");
			return;
		}
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			NodeConfig updatedNode;
			try {
				rwLock.writeLock().lock();
				NodeConfig node = cache.get(nodeUrlString);
	
				// Same pattern again, for the sparqler status.
				updatedNode = node.updateSparqlerStatus(status);
				if(updatedNode != null) {
					putNode(updatedNode);
				}
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			if(DEBUG) logger.debug("Trying to update status for a node that does not belong in the cache ["+nodeUrlString+"]");
		}
	}
	
	/**
	 * The node is found through the institution index, so an institution not claimed by any node
	 * is ignored with a warning.
	 */
	public void updateEmptyHarvest(EIURI institutionURI, String lastHarvestDate) {
		if(institutionURI==null) {
			logger.warn("Trying to update an empty harvest for a null institutionURI.");
			return;
		}
		
		String nodeUrlString = institutionUriToNodeUrlString.get(institutionURI);
		if(nodeUrlString==null) {
			logger.warn("Trying to update an empty harvest for an institutionURI ["+institutionURI.toString()+"] that does not have a node in the cache.");
			return;
		}
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			NodeConfig updatedNode;
			try {
				rwLock.writeLock().lock();
				NodeConfig node = cache.get(nodeUrlString);
				
				// An empty harvest is recorded as a size of 0 with no index date.
				updatedNode = node.updateInstitutionHarvest(institutionURI, 0, lastHarvestDate, null);
				// The write lock (not the read lock, which cannot be upgraded) is held through
				// putNode, so a concurrent update of another institution of this node is not lost.
				if(updatedNode != null) {
					putNode(updatedNode);
				}
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			logger.warn("Node does not exist in cache " + nodeUrlString);			
		}
	}
	
	public void updateHarvest(EIURI institutionURI, int lastHarvestSize, String lastHarvestDate, String lastIndexDate) {
		if(institutionURI==null) {
			logger.warn("Trying to update an empty harvest for a null institutionURI.");
			return;
		}
		
		String nodeUrlString = institutionUriToNodeUrlString.get(institutionURI);
		if(nodeUrlString==null) {
			logger.warn("Trying to update an empty harvest for an institutionURI ["+institutionURI.toString()+"] that does not have a node in the cache.");
			return;
		}
		
		ReentrantReadWriteLock rwLock = locker.get(nodeUrlString);
		if(rwLock != null) {
			NodeConfig updatedNode;
			try {
				rwLock.writeLock().lock();
				NodeConfig node = cache.get(nodeUrlString);
				
				// Unlike updateEmptyHarvest, the caller's size and index date are passed through
				// unchanged.
				updatedNode = node.updateInstitutionHarvest(institutionURI, lastHarvestSize, lastHarvestDate, lastIndexDate);
				if(updatedNode != null) {
					putNode(updatedNode);
				}
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			logger.warn("Node's lock does not exist in cache " + nodeUrlString +"; last-harvest-info not updated.");
		}
	}
	
	public NodeConfig getNodeForInstitutionURI(EIURI institutionURI) {
		if(institutionURI == null) {
			logger.warn("Trying to retrieve a node for a null institution uri.");
			return null;
		}
		
		// The index is read without a lock; the node itself is then read under its read lock in
		// getNode.
		String nodeUrlString = institutionUriToNodeUrlString.get(institutionURI);
		return getNode(nodeUrlString);
	}
	
	public InstitutionConfig getInstitutionConfig(EIURI institutionURI) {
		if(institutionURI == null) {
			logger.warn("Trying to retrieve an institution for a null institution uri.");
			return null;
		}
		
		String nodeUrlString = institutionUriToNodeUrlString.get(institutionURI);
		// The index and the lock are read without locking; the read lock then guards only the scan
		// of the node's institutions.
		ReentrantReadWriteLock rwLock = (nodeUrlString != null) ? locker.get(nodeUrlString) : null;
		if(rwLock != null) {
			try {
				rwLock.readLock().lock();
				NodeConfig node = cache.get(nodeUrlString);
				InstitutionConfig result = null;
				// pick the institution of the node that matches the requested uri
				for(InstitutionConfig institution : node.getInstitutions()) {
					// Null institution entries are skipped, and the first one whose URI equals the
					// requested one is returned.
					if(institution != null && institutionURI.equals(institution.getInstitutionURI())) {
						result = institution;
						break;
					}
				}
				
				if(result == null) {
					logger.warn("Institution [" + institutionURI.toString() + "] no longer exists in the node [" + nodeUrlString + "] it is mapped to.");
				}
				return result;
			} finally {
				rwLock.readLock().unlock();
			}
		} else {
			logger.warn("Institution [" + institutionURI.toString() + "] belongs to a node ["+ nodeUrlString+"] that no longer exists in the cache.");
		}
		
		return null;
	}
	
	public List<InstitutionConfig> getInstitutionConfigs() {
		// Keys are copied first so the loop runs over a fixed set. A result entry is null when its
		// institution is no longer found, so the list can hold nulls.
		List<EIURI>  institutionURIs = new ArrayList<EIURI>(institutionUriToNodeUrlString.keySet());
		List<InstitutionConfig> results = new ArrayList<InstitutionConfig>(institutionURIs.size());
		
		for (EIURI institutionURI : institutionURIs) {
			results.add(getInstitutionConfig(institutionURI));
		}
		return results;
	}
	
	List<NodeConfig> getNodeConfigs() {
		// Returns a new list of the cached nodes, filled without taking any lock; later cache
		// changes do not alter it.
		return new ArrayList<NodeConfig>(cache.values());
	}

	
	public int size() {
		// Counts cached nodes, not institutions.
		return cache.size();
	}
	
	public List<String> getNodeUrlStrings() {
		// A copy of the cached node URLs at the time of the call.
		return new ArrayList<String>(cache.keySet());
	}
}
