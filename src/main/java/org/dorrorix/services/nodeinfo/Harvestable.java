package org.dorrorix.services.nodeinfo;

import java.util.List;

import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.model.EIURI;

/**
 * Interface for updating harvest information from remote nodes.
 */

public interface Harvestable extends Contactable {

    /** update harvest information for no change to repository */
    void updateEmptyHarvest(EIURI institutionUri, String lastHarvestDate);

    /** update harvest information for repository */
    void updateHarvestInfo(EIURI institutionUri, int lastHarvestSize, String lastHarvestDate,
                           String lastIndexDate);

    /**
     * Return a list of NodeConfig objects that reference nodes configured for the server's institution. This list should
     * be a subset of the nodes returned by getAllNodeConfigs.
     * @return the node configurations
     */
    List<NodeConfig> getNodeConfigs();

    /**
     * Providing the global institution is configured, return a NodeConfig object referencing nodes needed by the
     * global aggregator.
     *
     * @return the node configuration used by the global aggregator
     */
    NodeConfig getGlobalNodeConfig();

}
