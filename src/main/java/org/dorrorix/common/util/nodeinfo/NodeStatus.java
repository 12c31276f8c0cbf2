/*
 * Lists the states a node can report, each bound to a readable label that is also its XML value,
 * so JAXB reads and writes the label text rather than the constant name. Static helpers sort
 * states into good and bad and turn a label back into a constant.
 */
package org.dorrorix.common.util.nodeinfo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumerates states which nodes in the network may report, and
 * provides machine readable labels as well as convenience methods for
 * determining whether a node is healthy, and name of XML schema under which
 * the compiled types are structured
 */
@XmlType(name = "status")
@XmlEnum
public enum NodeStatus implements Serializable, IsSerializable {

    @XmlEnumValue("Node status unknown")
    STATUS_UNKNOWN("Node status unknown"),

    @XmlEnumValue("Node is running normally")
    STATUS_RUNNING("Node is running normally"),

    @XmlEnumValue("Node is shut down")
    STATUS_SHUTDOWN("Node is shut down"),

    @XmlEnumValue("Node does not respond at present")
    STATUS_NOT_RESPONDING("Node does not respond at present"),

    @XmlEnumValue("Node is out of service")
    STATUS_OUT_OF_SERVICE("Node is out of service");

    private static final Logger logger = Logger.getLogger("NodeStatus");

    private String status;

    private NodeStatus() {
    }

    private NodeStatus(String status) {
        this.status = status;
    }

    public String getLabel() {
        return status;
    }

    /**
     * Only OUT_OF_SERVICE and NOT_RESPONDING count as bad, so SHUTDOWN is neither bad nor good; a
     * null argument throws NullPointerException from the switch.
     */
    public static boolean isStatusBad(NodeStatus status) {
        switch (status) {
            case STATUS_OUT_OF_SERVICE:
            case STATUS_NOT_RESPONDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * UNKNOWN counts as good along with RUNNING, so a node whose state was never reported passes
     * this check.
     */
    public static boolean isStatusGood(NodeStatus status) {
        switch (status) {
            case STATUS_RUNNING:
            case STATUS_UNKNOWN:
                return true;
            default:
                return false;
        }
    }

    public static String getSchema() {
        return "NodeStatus.xsd";
    }

    /**
     * Matches the exact label, case included, never the constant name: "STATUS_RUNNING" finds
     * nothing and yields STATUS_UNKNOWN, logged at FINE. A null argument also ends at
     * STATUS_UNKNOWN, because label.equals(null) is false.
     */
    public static NodeStatus getNodeStatus(String stringStatus) {

        for (NodeStatus status : NodeStatus.values()) {
            if (status.getLabel().equals(stringStatus)) {
                return status;
            }
        }
        logger.fine("Unable to get NodeStatus for [" + stringStatus + "], using [" + STATUS_UNKNOWN + "] instead.");
        return STATUS_UNKNOWN;
    }

}
