/*
 * Holds a node registry: one global NodeConfig, the registered nodes and the institution groups,
 * mapped to XML by JAXB through its fields. Objects come either from JAXB through the no-arg
 * constructor or from NodeRegistryConfigBuilder, which passes the global node, nodes and groups
 * through their clone methods before handing them to the private constructor. The getters do the
 * same on the way out, so callers receive rebuilt objects in new lists rather than the stored
 * ones. equals and hashCode treat both lists as unordered collections.
 */
package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Data Transfer Object holds the global node, the registered nodes and
 * the institution groups of the node registry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nodeRegistry")
@XmlRootElement(name = "nodeRegistry")
public class NodeRegistryConfig implements Serializable {

    private static final long serialVersionUID = -5114028041469632617L;

    private static final Logger logger = Logger.getLogger("NodeRegistryConfig");

    public static final String NODE_REGISTRY_CONFIG_XSD = "NodeRegistryConfig.xsd";

    /**
     * Written as the global element; null unless JAXB or the builder's global method set it.
     */
    @XmlElement(name = "global")
    private NodeConfig globalNode;

    /**
     * A null list, as left by a builder given null, differs under equals from an empty one, though
     * getNodeList returns an empty list for both.
     */
    @XmlElementWrapper(name = "nodeList")
    @XmlElement(name = "node")
    private List<NodeConfig> nodeList;

    @XmlElementWrapper(name = "institutionGroups")
    @XmlElement(name = "group")
    private List<InstitutionGroupConfig> groupList;

    public NodeRegistryConfig() {
    }

    /**
     * Stores the three references as given; the builder has already passed their contents through
     * the clone methods.
     */
    private NodeRegistryConfig(NodeConfig globalNode,
                               List<NodeConfig> nodeList,
                               List<InstitutionGroupConfig> groupList) {

        this.globalNode = globalNode;
        this.nodeList = nodeList;
        this.groupList = groupList;
    }

    public NodeConfig getGlobalNode() {
        // Returns null when no global node is set, since NodeConfig.clone maps null to null.
        return NodeConfig.clone(globalNode);
    }

    /**
     * Builds a new, non-null list on each call, holding one NodeConfig.clone result per stored
     * node; a null field gives an empty list.
     */
    public List<NodeConfig> getNodeList() {
        List<NodeConfig> safeCopy = new ArrayList<NodeConfig>();
        if (nodeList != null) {
            for (NodeConfig node : nodeList) {
                safeCopy.add(NodeConfig.clone(node));
            }
        }
        return safeCopy;
    }

    /**
     * Same pattern as getNodeList, using InstitutionGroupConfig.clone on each group.
     */
    public List<InstitutionGroupConfig> getGroupList() {
        List<InstitutionGroupConfig> safeCopy = new ArrayList<InstitutionGroupConfig>();
        if (groupList != null) {
            for (InstitutionGroupConfig group : groupList) {
                safeCopy.add(InstitutionGroupConfig.clone(group));
            }
        }
        return safeCopy;
    }

    /**
     * original must not be null. The lists come from the getters, so a null stored list becomes an
     * empty one in the result.
     */
    static NodeRegistryConfig clone(NodeRegistryConfig original) {
        return new NodeRegistryConfig(original.getGlobalNode(), original.getNodeList(), original.getGroupList());
    }

    public static class NodeRegistryConfigBuilder {

        NodeConfig nestedGlobalConfig;

        List<NodeConfig> nestedNodeList;

        List<InstitutionGroupConfig> nestedGroupList;

        /**
         * A null argument leaves nestedNodeList null, and the built registry then holds a null
         * node list.
         */
        public NodeRegistryConfigBuilder(List <NodeConfig> nodeConfigs) {
            if (nodeConfigs != null) {
                this.nestedNodeList = new ArrayList<NodeConfig>();
                for (NodeConfig node : nodeConfigs) {
                    this.nestedNodeList.add(NodeConfig.clone(node));
                }
            }
        }

        /**
         * A null argument changes nothing, an empty one resets any groups added before to null,
         * and a non-empty one appends clones. For example, groupList([g1]) then groupList([g2])
         * gives [g1, g2], and a following groupList([]) leaves null.
         */
        public NodeRegistryConfigBuilder groupList(List<InstitutionGroupConfig> groupConfigList) {

            if (groupConfigList != null) {
                if (groupConfigList.isEmpty()) {
                    nestedGroupList = null;
                } else {
                    if (nestedGroupList == null) {
                        nestedGroupList = new ArrayList<InstitutionGroupConfig>();
                    }
                    for (InstitutionGroupConfig group : groupConfigList) {
                        nestedGroupList.add(InstitutionGroupConfig.clone(group));
                    }
                }
            }
            return this;
        }

        /**
         * Stores a clone, so later changes to the argument are not seen; a null argument gives a
         * null global node.
         */
        public NodeRegistryConfigBuilder global(NodeConfig globalNode) {
            this.nestedGlobalConfig = NodeConfig.clone(globalNode);
            return this;
        }

        public NodeRegistryConfig build() {
            return new NodeRegistryConfig(nestedGlobalConfig,
                                          nestedNodeList,
                                          nestedGroupList);
        }


    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NodeRegistryConfig that = (NodeRegistryConfig) o;

        if (globalNode != null ? !globalNode.equals(that.globalNode) : that.globalNode != null) {
            return false;
        }
        // Group and node lists are compared ignoring order, by mutual containsAll plus equal size,
        // matching the HashSet-based hashCode; a null list only equals null.
        if (groupList == null) {
            if (that.groupList != null) {
                return false;
            }
        } else {
            if (that.groupList == null) {
                if (groupList != null) {
                    return false;
                }
            } else {
                if (!groupList.containsAll(that.groupList)) {
                    return false;
                }
                if (!that.groupList.containsAll(groupList)) {
                    return false;
                }
                if (groupList.size() != that.groupList.size()) {
                    return false;
                }
            }
        }
        if (nodeList == null) {
            if (that.nodeList != null) {
                return false;
            }
        } else {
            if (that.nodeList == null) {
                if (nodeList != null) {
                    return false;
                }
            } else {
                if (!nodeList.containsAll(that.nodeList)) {
                    return false;
                }
                if (!that.nodeList.containsAll(nodeList)) {
                    return false;
                }
                if (nodeList.size() != that.nodeList.size()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = globalNode != null ? globalNode.hashCode() : 0;
        result = 31 * result + (nodeList != null ? new HashSet<NodeConfig>(nodeList).hashCode() : 0);
        result = 31 * result + (groupList != null ? new HashSet<InstitutionGroupConfig>(groupList).hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NodeRegistryConfig{").append("globalNode=")
                .append(globalNode).append(", nodeList=").append(nodeList).append(", groupList=")
                .append(groupList).append('}').toString();
    }

}
