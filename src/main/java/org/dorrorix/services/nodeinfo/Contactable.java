package org.dorrorix.services.nodeinfo;

import java.util.List;

import org.dorrorix.common.util.nodeinfo.NodeConfig;

/**
 * Interface for contacting nodes.
 */

public interface Contactable {
    /**
     * Return a list of NodeConfig objects that reference all nodes configured for the current deployment.
     * This list may include both local and remote nodes.
     * @return the node configurations
     */
    List<NodeConfig> getAllNodeConfigs();

}
