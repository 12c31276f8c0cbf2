/*
 * Holds one node's URL, node and sparqler status, last-contact time, software and ontology
 * versions and institution list, mapped to XML by JAXB through its fields. The update methods
 * never change this object; each returns a new one rebuilt through NodeConfigBuilder, carrying
 * over every field except the ones being updated. The builder passes each institution through
 * InstitutionConfig.clone, and the private constructor then indexes the resulting list by
 * institution URI for getOneInstitution and updateInstitutionHarvest. For instances read by JAXB,
 * the same index is built in afterUnmarshal, which must have run before either of those methods is
 * used.
 */
package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.model.EIURI;

/**
 * This Data Transfer Object enables machine readable exchange of node configuration
 * information between the node registry and individual nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "node")
@XmlRootElement(name = "node")
public final class NodeConfig implements Serializable, Comparable<NodeConfig> {

    private static final long serialVersionUID = -6635787730399039417L;

    private static final Logger logger = Logger.getLogger("NodeConfig");

    public static final String NODE_CONFIG_XSD = "NodeConfig.xsd";

    @XmlAttribute(name = "URL")
    private String nodeUrlString;

    /**
     * Objects built through the private constructor never hold null here, because null becomes
     * STATUS_UNKNOWN; a JAXB-read instance keeps whatever the XML gave.
     */
    @XmlAttribute(name = "status")
    private NodeStatus nodeStatus;

    @XmlAttribute(name = "sparqlerStatus")
    private SparqlerStatus sparqlerStatus;

    /**
     * updateNodeStatus sets this to the current time in NodeInfoConstants.CONFIG_DATE_FORMAT when
     * it receives STATUS_RUNNING; every other path carries the old value over.
     */
    @XmlElement(required = false)
    private String lastHeardFrom;

    @XmlElement(required = false)
    private String softwareVersion;

    @XmlElement(required = false)
    private String ontologyVersion;

    /**
     * The XML has an institutionList element with one institution child per entry;
     * getInstitutions, equals and hashCode each handle a null value here.
     */
    @XmlElementWrapper(name = "institutionList")
    @XmlElement(name = "institution")
    private List<InstitutionConfig> institutions;

    /**
     * Not written to XML. Filled by the private constructor, and by afterUnmarshal for an instance
     * created by JAXB through the no-arg constructor.
     */
    @XmlTransient
    private Map<EIURI, InstitutionConfig> institutionURIToConfig;

    // empty public constructor required by JAXB
    public NodeConfig() {
    }

    // called by JAXB once the fields are read, to fill the URI map as the private constructor does
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // clone rebuilds this object through the builder and private constructor, so the map is
        // filled from the institution list just read; only that map is kept, and its values belong
        // to the rebuilt object's list rather than to this.institutions.
        this.institutionURIToConfig = NodeConfig.clone(this).institutionURIToConfig;
    }

    /**
     * Reached only through NodeConfigBuilder.build; stores the list reference it is given and maps
     * each institution URI to the first entry carrying it.
     */
    private NodeConfig(String nodeUrlString,
                       NodeStatus nodeStatus,
                       SparqlerStatus sparqlerStatus,
                       String lastHeardFrom,
                       String softwareVersion,
                       String ontologyVersion,
                       List<InstitutionConfig> institutions) {
        this.nodeUrlString = nodeUrlString;
        this.lastHeardFrom = lastHeardFrom;
        this.softwareVersion = softwareVersion;
        this.ontologyVersion = ontologyVersion;
        this.institutions = institutions;
        // Null statuses become the UNKNOWN constants, so a builder on which nodeStatus or
        // sparqlerStatus was never called still yields a status.
        this.nodeStatus = nodeStatus != null ? nodeStatus : NodeStatus.STATUS_UNKNOWN;
        this.sparqlerStatus = sparqlerStatus != null ? sparqlerStatus : SparqlerStatus.SPARQLER_STATUS_UNKNOWN;
        this.institutionURIToConfig = new HashMap<EIURI, InstitutionConfig>();  
        if (institutions != null) {
            for (InstitutionConfig ic : this.institutions) {
                // When two entries share a URI the first stays mapped and later ones are skipped;
                // they remain in the institutions list, so the list can hold more entries than the
                // map.
                if (institutionURIToConfig.get(ic.getInstitutionURI()) != null) {
                    // FIXME find a way to verify that the old name is now configured exactly
                    // the same as the new name using a call to InstitionConfig.equals(InstitionConfig)
                    continue;
                } else {
                    institutionURIToConfig.put(ic.getInstitutionURI(), ic);
                }
            }
        }
    }

    public String getNodeUrlString() {
        return nodeUrlString;
    }

    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    public SparqlerStatus getSparqlerStatus() {
        return sparqlerStatus;
    }

    public String getLastHeardFrom() {
        return lastHeardFrom;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getOntologyVersion() {
        return ontologyVersion;
    }

    /**
     * Builds a new list on each call, never null and empty when the field is null, with each entry
     * passed through InstitutionConfig.clone; changing the returned list leaves this object's list
     * alone.
     */
    public List<InstitutionConfig> getInstitutions() {
        List<InstitutionConfig> safeCopy = new ArrayList<InstitutionConfig>();
        if (institutions != null) {
            for (InstitutionConfig config : institutions) {
                safeCopy.add(InstitutionConfig.clone(config));
            }
            return safeCopy;
        } else {
            return safeCopy;
        }
    }

    /**
     * Looks up the URI index built at construction or unmarshalling and returns null for an
     * unknown URI; the result is the map's own entry, not a clone.
     */
    public InstitutionConfig getOneInstitution(EIURI institutionURI) {
        return institutionURIToConfig.get(institutionURI);
    }

    
    /**
     * Keeps every field but the two versions, which are replaced even when the arguments are null.
     */
    public NodeConfig updateSystemInfo(String ontologyVersion, String softwareVersion) {
        return new NodeConfig.NodeConfigBuilder(getNodeUrlString(), getInstitutions()).nodeStatus(getNodeStatus())
                .sparqlerStatus(getSparqlerStatus()).lastHeardFrom(getLastHeardFrom()).softwareVersion(softwareVersion)
                .ontologyVersion(ontologyVersion).build();
    }


    public NodeConfig updateNodeStatus(NodeStatus nodeStatus) {
       // A RUNNING status stamps lastHeardFrom with the current time, and any other status keeps
       // the old value, so the field records the latest time the node was reported running;
       // nodeStatus must not be null, since equals is called on it.
       String lastHeardFrom = (nodeStatus.equals(NodeStatus.STATUS_RUNNING)) ? NodeInfoConstants.CONFIG_DATE_FORMAT.format(new Date()) : getLastHeardFrom();

        return new NodeConfig.NodeConfigBuilder(getNodeUrlString(), getInstitutions()).nodeStatus(nodeStatus)
                .sparqlerStatus(getSparqlerStatus()).lastHeardFrom(lastHeardFrom).softwareVersion(getSoftwareVersion())
                .ontologyVersion(getOntologyVersion()).build();
    }

    /**
     * Only the sparqler status changes; a null argument ends up as SPARQLER_STATUS_UNKNOWN through
     * the private constructor.
     */
    public NodeConfig updateSparqlerStatus(SparqlerStatus sparqlerStatus) {
        return new NodeConfig.NodeConfigBuilder(getNodeUrlString(), getInstitutions()).nodeStatus(getNodeStatus())
                .sparqlerStatus(sparqlerStatus).lastHeardFrom(getLastHeardFrom()).softwareVersion(getSoftwareVersion())
                .ontologyVersion(getOntologyVersion()).build();
    }

    public NodeConfig updateInstitutionHarvest(EIURI institutionUri,
                                               Integer lastHarvestSize,
                                               String lastHarvestDate,
                                               String lastIndexDate) {

        // The lookup goes through the URI index, so only the first institution with a given URI
        // can be updated.
        InstitutionConfig initialInstitution = institutionURIToConfig.get(institutionUri);

        if (initialInstitution == null) {
            logger.warning("Could not update harvest information. There is no mapping for this institution URI ["
                           + institutionUri +
                           "] in the node config [" + this.toString() +
                           "] ");
            // An unknown URI is logged and answered with a rebuilt object rather than null, so
            // callers always get a non-null result.
            return NodeConfig.clone(this);
        }

        InstitutionConfig updatedInstitution = initialInstitution.updateHarvestInfo(lastHarvestSize,
                                                                            lastHarvestDate,
                                                                            lastIndexDate);
        
        // getInstitutions gives a fresh list, so removing and adding here leaves this object
        // untouched. The removal matches by InstitutionConfig.equals against the mapped entry, and
        // the updated institution is appended at the end: with three institutions and the first
        // one updated, it becomes the third.
        List<InstitutionConfig> updatedInstitutionList = getInstitutions();
        updatedInstitutionList.remove(initialInstitution);
        updatedInstitutionList.add(updatedInstitution);

        return new NodeConfig.NodeConfigBuilder(getNodeUrlString(), updatedInstitutionList)
                                .nodeStatus(getNodeStatus())
                                .sparqlerStatus(getSparqlerStatus())
                                .lastHeardFrom(getLastHeardFrom())
                                .softwareVersion(getSoftwareVersion())
                                .ontologyVersion(getOntologyVersion())
                                .build();
    }

    /**
     * Returns null for null. Otherwise it rebuilds the object through the builder, so the result
     * gets a freshly built URI index and null statuses become the UNKNOWN constants.
     */
    public static NodeConfig clone(NodeConfig original) {
        if (original != null) {
            return new NodeConfig.NodeConfigBuilder(original.getNodeUrlString(), original.getInstitutions())
                                .nodeStatus(original.getNodeStatus())
                                .sparqlerStatus(original.getSparqlerStatus())
                                .lastHeardFrom(original.getLastHeardFrom())
                                .softwareVersion(original.getSoftwareVersion())
                                .ontologyVersion(original.getOntologyVersion())
                                .build();
        } else {
            return null;
        }
    }

    /**
     * Collects fields for the private constructor; each setter returns the builder for chaining,
     * and fields never set stay null until build hands them over.
     */
    public static class NodeConfigBuilder {

        private Logger nestedLogger = Logger.getLogger("NodeConfigBuilder");
        private String nestedNodeUrlString;
        private NodeStatus nestedNodeStatus;
        private SparqlerStatus nestedSparqlerStatus;
        private String nestedLastHeardFrom;
        private String nestedSoftwareVersion;
        private String nestedOntologyVersion;
        /**
         * Starts empty, so a null list given to the constructor still gives the built NodeConfig
         * an empty, non-null institution list.
         */
        private List<InstitutionConfig> nestedInstitutions = new ArrayList<InstitutionConfig>();

        public NodeConfigBuilder(String nodeUrlString, List<InstitutionConfig> institutions) {
            this.nestedNodeUrlString = nodeUrlString;
            if (institutions != null) {
                for (InstitutionConfig config : institutions) {
                    // Each institution passes through InstitutionConfig.clone before it is kept,
                    // so later changes to the caller's list are not seen here.
                    nestedInstitutions.add(InstitutionConfig.clone(config));
                }
            } else {
                nestedLogger.warning("No institutions found for node: [" + nodeUrlString + "], we expect things to go belly up.");
            }
        }

        public NodeConfigBuilder nodeStatus(NodeStatus nodeStatus) {
            this.nestedNodeStatus = nodeStatus;
            return this;
        }

        public NodeConfigBuilder sparqlerStatus(SparqlerStatus sparqlerStatus) {
            this.nestedSparqlerStatus = sparqlerStatus;
            return this;
        }

        public NodeConfigBuilder lastHeardFrom(String lastHeardFrom) {
            this.nestedLastHeardFrom = lastHeardFrom;
            return this;
        }

        public NodeConfigBuilder softwareVersion(String softwareVersion) {
            this.nestedSoftwareVersion = softwareVersion;
            return this;
        }

        public NodeConfigBuilder ontologyVersion(String ontologyVersion) {
            this.nestedOntologyVersion = ontologyVersion;
            return this;
        }

        /**
         * Appends to whatever the constructor already added, without passing entries through
         * InstitutionConfig.clone; a null argument throws NullPointerException from addAll.
         */
        public NodeConfigBuilder institutions(List<InstitutionConfig> institutions) {
            this.nestedInstitutions.addAll(institutions);
            return this;
        }

        /**
         * Hands over the builder's own institution list, which the new object keeps as its field;
         * each call builds a fresh URI index from that list.
         */
        public NodeConfig build() {
            return new NodeConfig(nestedNodeUrlString,
                                  nestedNodeStatus,
                                  nestedSparqlerStatus,
                                  nestedLastHeardFrom,
                                  nestedSoftwareVersion,
                                  nestedOntologyVersion,
                                  nestedInstitutions);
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

        NodeConfig that = (NodeConfig) o;

        if (nodeUrlString != null ? !nodeUrlString.equals(that.nodeUrlString) : that.nodeUrlString != null) {
            return false;
        }
        // Statuses are enum constants, so an identity comparison is enough.
        if (nodeStatus != that.nodeStatus) {
            return false;
        }
        if (sparqlerStatus != that.sparqlerStatus) {
            return false;
        }
        if (lastHeardFrom != null ? !lastHeardFrom.equals(that.lastHeardFrom) : that.lastHeardFrom != null) {
            return false;
        }
        if (softwareVersion != null ? !softwareVersion.equals(that.softwareVersion) : that.softwareVersion != null) {
            return false;
        }
        if (ontologyVersion != null ? !ontologyVersion.equals(that.ontologyVersion) : that.ontologyVersion != null) {
            return false;
        }
        // Institution lists are compared as collections regardless of order: each must contain
        // every entry of the other and both must be the same size, so [a, b] equals [b, a].
        // Membership uses InstitutionConfig.equals. The URI map is not compared, since it is
        // derived from the list.
        if (institutions == null) {
            if (that.institutions != null) {
                return false;
            }
        } else {
            if (that.institutions == null) {
                if (institutions != null) {
                    return false;
                }
            } else {
                if (!institutions.containsAll(that.institutions)) {
                    return false;
                }
                if (!that.institutions.containsAll(institutions)) {
                    return false;
                }
                if (institutions.size() != that.institutions.size()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = nodeUrlString != null ? nodeUrlString.hashCode() : 0;
        result = 31 * result + (nodeStatus != null ? nodeStatus.hashCode() : 0);
        result = 31 * result + (sparqlerStatus != null ? sparqlerStatus.hashCode() : 0);
        result = 31 * result + (lastHeardFrom != null ? lastHeardFrom.hashCode() : 0);
        result = 31 * result + (softwareVersion != null ? softwareVersion.hashCode() : 0);
        result = 31 * result + (ontologyVersion != null ? ontologyVersion.hashCode() : 0);
        // Hashing the list through a HashSet makes the result independent of order, matching
        // equals, under which [a, b] and [b, a] are equal.
        result = 31 * result + (institutions != null ? new HashSet<InstitutionConfig>(institutions).hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NodeConfig{").append("nodeUrlString='")
                .append(nodeUrlString).append('\'').append(", nodeStatus=").append(nodeStatus).append(", sparqlerStatus=")
                .append(sparqlerStatus).append(", lastHeardFrom='").append(lastHeardFrom).append('\'')
                .append(", softwareVersion='").append(softwareVersion).append('\'').append(", ontologyVersion='")
                .append(ontologyVersion).append('\'').append(", institutions=").append(institutions).append('}')
                .toString();
    }

    /**
     * @param other the other NodeConfig to compare
     * @return -1 if this NodeConfig has fewer <code>InstitutionConfigs</code> than the other,
     *         zero if they both have the same number and are also equal, and 1 if this
     *         NodeConfig has more <code>InstitutionConfigs</code> than the other
     *         Very sloppy implementation but works for simple cases.
     */
    @Override
    public int compareTo(@SuppressWarnings("NullableProblems") NodeConfig other) {

        // Each getInstitutions call builds a new list, so the sorting below changes neither
        // object; other must not be null.
        List<InstitutionConfig> otherInstitutions = (other.getInstitutions() != null) ?
                other.getInstitutions() : new ArrayList<InstitutionConfig>();
        List<InstitutionConfig> thisInstitutions = (getInstitutions() != null) ? 
                getInstitutions() : new ArrayList<InstitutionConfig>();

        int otherSize = otherInstitutions.size(), thisSize = thisInstitutions.size();

        // A different institution count decides alone: with 3 here and 2 in other,
        // Integer.compare(3, 2) gives 1.
        if (otherSize != thisSize) {
            return Integer.compare(thisInstitutions.size(), otherSize);
        } else {
            if (thisSize == 0) {
                return 0;
            } else {
                // Arrays.sort uses the natural ordering of InstitutionConfig, so every entry must
                // be comparable with the others.
                InstitutionConfig[] otherArray = otherInstitutions.toArray(new InstitutionConfig[otherSize]);
                InstitutionConfig[] thisArray = thisInstitutions.toArray(new InstitutionConfig[thisSize]);
            
                Arrays.sort(otherArray);
                Arrays.sort(thisArray);

                // compare the sorted institutions pairwise
                for (int i = 0; i < thisSize; i++) {
                    // The first position where the sorted entries differ by equals decides, using
                    // InstitutionConfig.compareTo on that pair; if every pair is equal, the method
                    // falls through to 0.
                    if (!thisArray[i].equals(otherArray[i])) {
                        return thisArray[i].compareTo(otherArray[i]);
                    }
                }    
            }
        }
        return 0;
    }

}
