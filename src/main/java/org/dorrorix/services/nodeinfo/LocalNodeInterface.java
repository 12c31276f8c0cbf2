package org.dorrorix.services.nodeinfo;

import java.util.List;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;

/* 
 * Interface for configuration of a local deployment. A local deployment is either a central site that manages
 * content for multiple contributing institutions, or a single contributing institution. In the latter case,
 * LocalNodeInterface also provides information about the associated global aggregator site.
 */

public interface LocalNodeInterface extends Harvestable {

    /** is a global node configuraton known */
    boolean hasGlobal();

    /** information about the local institution (an institution contributing to a reference service) */
    InstitutionConfig getLocalInstitution();

    /** information about a global institution (the site aggregating data from multiple reference services) */
    InstitutionConfig getGlobalInstitution();

    /**
     * Return a list of InstitutionConfig objects that reference information for all institutions using the services of
     * the current deployment. In the case of a contributing institution, this list will have exactly 1 member. In the
     * case of a central site, this list may have multiple members.
     *
     * @return the institution configuration
     */
    List<InstitutionConfig> getAllInstitutionConfigs();

    /** readable description of the local node and its institution */
    String getLocalNodeId();

    /** node configuration of the local deployment */
    NodeConfig getLocalNodeConfig();

}
