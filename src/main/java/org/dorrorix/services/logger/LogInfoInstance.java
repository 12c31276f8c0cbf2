/*
 * Log entry for viewing one resource: the base constructor stores session, user, timing, build and
 * ontology fields and derives the user's institution, then the four instance strings are stored
 * through checkForNull.
 */
package org.dorrorix.services.logger;

/**
 * Log record for one instance (resource page) request. Every field passes through checkForNull.
 */
public class LogInfoInstance extends LogInfo {
    private String instanceID;
    private String instanceClass;
    private String instanceLabel;
    private String instanceType;

    public LogInfoInstance(String sessionId, String userId, long start, long end, String instanceID,
            String instanceClass, String instanceLabel, String instanceType, String buildID, String ontologyID) {
        // Also derives userInstitution from userId through institutionOf; the instance fields
        // below are normalized the same way as the base strings.
        super(sessionId, userId, start, end, buildID, ontologyID);
        this.instanceID = checkForNull(instanceID);
        this.instanceClass = checkForNull(instanceClass);
        this.instanceLabel = checkForNull(instanceLabel);
        this.instanceType = checkForNull(instanceType);
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getInstanceClass() {
        return instanceClass;
    }

    public String getInstanceLabel() {
        return instanceLabel;
    }

    public String getInstanceType() {
        return instanceType;
    }
}
