/*
 * Lists the states a node's sparqler can report, each bound to a readable label that JAXB uses as
 * its XML value in place of the constant name. Static helpers classify a state as good or bad and
 * map a label text back to its constant.
 */
package org.dorrorix.common.util.nodeinfo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumerates states which the sparqler of a node may report, and
 * provides machine readable labels as well as convenience methods for
 * determining whether the sparqler is healthy, and name of XML schema under which
 * the compiled types are structured
 */
@XmlType(name = "sparqlerStatus")
@XmlEnum
public enum SparqlerStatus implements Serializable, IsSerializable {

    @XmlEnumValue("Sparqler status unknown")
    SPARQLER_STATUS_UNKNOWN("Sparqler status unknown"),

    @XmlEnumValue("Sparqler is running normally")
    SPARQLER_STATUS_RUNNING("Sparqler is running normally"),

    @XmlEnumValue("Sparqler does not respond at present")
    SPARQLER_STATUS_NOT_RUNNING("Sparqler does not respond at present");

    private static final Logger logger = Logger.getLogger("SparqlerStatus");

    private String status;

    private SparqlerStatus() {
    }

    private SparqlerStatus(String status) {
        this.status = status;
    }

    public String getLabel() {
        return status;
    }

    /**
     * Only NOT_RUNNING counts as bad; a null argument throws NullPointerException from the switch.
     */
    public static boolean isStatusBad(SparqlerStatus status) {
        switch (status) {
            case SPARQLER_STATUS_NOT_RUNNING:
                return true;
            default:
                return false;
        }
    }

    /**
     * UNKNOWN counts as good along with RUNNING, so a sparqler never reported on passes this
     * check.
     */
    public static boolean isStatusGood(SparqlerStatus status) {
        switch (status) {
            case SPARQLER_STATUS_RUNNING:
            case SPARQLER_STATUS_UNKNOWN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the same schema name as NodeStatus.getSchema.
     */
    public static String getSchema() {
        return "NodeStatus.xsd";
    }

    /**
     * Matches the exact label, not the constant name: "SPARQLER_STATUS_RUNNING" finds nothing and
     * yields SPARQLER_STATUS_UNKNOWN, logged at FINE; null also ends there.
     */
    public static SparqlerStatus getNodeStatus(String stringStatus) {

        for (SparqlerStatus status : SparqlerStatus.values()) {
            if (status.getLabel().equals(stringStatus)) {
                return status;
            }
        }
        logger.fine("Unable to get NodeStatus for [" + stringStatus + "], using [" + SPARQLER_STATUS_UNKNOWN + "] instead.");
        return SPARQLER_STATUS_UNKNOWN;
    }

}
