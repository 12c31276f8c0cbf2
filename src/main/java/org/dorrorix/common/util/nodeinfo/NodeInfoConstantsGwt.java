/*
 * Holds constants shared by node configuration code: texts shown when a group or value is missing,
 * defaults filled in during upgrades, file names and suffixes for stored configuration, and
 * deprecated names from the legacy node state format.
 */
package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;

/**
 * Hard-coded, general constants used in node config interactions
 */
public class NodeInfoConstantsGwt implements Serializable {

    private static final long serialVersionUID = 1982789120725973840L;

    /** Constants for interface messaging. */

     public static final String INFO_UNKNOWN = "Unknown at this time";
     public static final String GROUP_UNKNOWN = "Unnamed group";
     /**
      * GROUP_ALL is the label for the group covering all collections; the deprecated GROUP_ALL_OLD
      * below holds an earlier wording of it.
      */
     public static final String GROUP_ALL = "All Collections";

     @Deprecated
     public static final String GROUP_ALL_OLD = "All Institutions";

    /** Constants to use as defaults during upgrades. */

    public static final Boolean DEFAULT_USES_TRIBUTARY = false;
    public static final String DEFAULT_LOGO_SRC = "images/logo_null.png";
    public static final String DEFAULT_LABEL = "An Institution";
    public static final Integer DEFAULT_SIZE = 0;
    /**
     * Default file names for the local node configuration and the node registry configuration.
     */
    public static final String DEFAULT_LOCAL_FILE = "local-node.xml";
    public static final String DEFAULT_REGISTRY_FILE = "node-registry.xml";

    /**
     * Suffix for backup file names; REPO_ABOUT_PATH and REPO_MODEL_LITERAL are fixed strings for
     * repository paths and model values.
     */
    public static final String BACKUP_SUFFIX = ".bak";
    public static final String REPO_ABOUT_PATH = "about/";
    public static final String REPO_MODEL_LITERAL = "loaded";

    // Legacy node state file and tag names
    @Deprecated
    public static final String DEFAULT_WHOAMI_FILE = "whoami.xml";
    @Deprecated
    public static final String OLD_ROOT_INITIAL = "config";
    @Deprecated
    public static final String OLD_ROOT_UPDATED = "registryConfigData";
    @Deprecated
    public static final String OLD_NODE_URL_TAG = "url";

}
