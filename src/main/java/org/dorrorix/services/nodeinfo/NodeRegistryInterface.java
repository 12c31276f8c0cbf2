package org.dorrorix.services.nodeinfo;

import java.util.List;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * The public interface of NodeRegistry.
 * 
 * Provides access to node/institution info.
 */
public interface NodeRegistryInterface extends Harvestable {
	
	/**
	 * Gets the institutionConfig bean given an institution uri.
	 * 
	 * @param institutionUri
	 * @return the institution config
	 */
	public InstitutionConfig getInstitutionConfig(String institutionUri);
	
	/**
	 * Gets the node config bean given a specific institution.
	 * 
	 * @param institutionUri - Institution to look for.
	 * @return - Returns the node that the input institution belongs to, null if the input
	 * institution is not configured in the node-registry.
	 */
	public NodeConfig getNodeConfigForInstitution(String institutionUri);
	
	/**
	 * Gets the node config bean given specific institution and instance uri's.
	 * 
	 * @param uri - Can be an instance or an institution uri.
	 * @return - Returns the node that owns the input uri, null if the input
	 * uri is not configured in the node-registry.
	 */
	public NodeConfig getNodeConfigForInstitution(EIURI uri);
	
	/**
	 * Looks a node up by its URL string rather than by an institution or instance URI.
	 */
	public NodeConfig getNodeConfig(String nodeUrlString);
	
	/**
	 * @return a list of institution groups.
	 */
	public List<InstitutionGroupConfig> getInstitutionGroups();
	
	/**
	 * @return a list of institution entities.
	 */
	public List<EIEntity> getInstitutionEntities();
	
	/**
	 * find NodeConfig[institutionUri] == status
	 * @param instanceUri -- the uri of an instance
	 * @return NodeStatus 			 -- ONLINE|OFFLINE|... etc
	 */
	public NodeStatus getNodeStatusForInstance(EIURI instanceUri);
	
	
	/**
	 * The listener type is declared in NodeRegistryService, so implementations of this interface
	 * depend on that class.
	 */
	public void addListener(NodeRegistryService.NodeRegistryListener listener);

	
	/**
	 * Part of the contract so that callers can end their use of a registry without knowing the
	 * implementing class.
	 */
	public void shutDown();
}
