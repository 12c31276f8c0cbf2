package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Data Transfer Object describes this deployment (local-node.xml): its own node and,
 * optionally, the global node. Both are written in the <code>node</code> form of
 * {@link NodeConfig}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "localNode")
@XmlRootElement(name = "localNode")
public class LocalNodeConfig implements Serializable {

    private static final long serialVersionUID = 6148723930372264561L;

    /**
     * The field keeps the instance JAXB read; callers only ever get copies from the getters.
     */
    @XmlElement(name = "local")
    private NodeConfig localNode;

    @XmlElement(name = "global", required = false)
    private NodeConfig globalNode;

    /**
     * Used by JAXB when reading local-node.xml; both nodes stay null until then.
     */
    public LocalNodeConfig() {
    }

    /**
     * A copy made through the builder (so its institution map is filled), or null when the file has
     * no local node.
     */
    public NodeConfig getLocalNodeConfig() {
        return NodeConfig.clone(localNode);
    }

    /**
     * A copy made through the builder, or null when the file has no global node.
     */
    public NodeConfig getGlobalNodeConfig() {
        return NodeConfig.clone(globalNode);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("LocalNodeConfig{").append("localNode=").append(localNode)
                .append(", globalNode=").append(globalNode).append('}').toString();
    }
}
