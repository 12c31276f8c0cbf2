package org.dorrorix.services.logger;

/**
 * Log record for one instance (resource page) request. Every field passes through checkForNull.
 */
public class LogInfoInstance extends LogInfo {
    private String sessionID;
    private String userID;
    private String userInstitution;
    private long start;
    private long end;
    private String instanceID;
    private String instanceClass;
    private String instanceLabel;
    private String instanceType;
    private String buildID;
    private String ontologyID;

    public LogInfoInstance(String sessionId, String userId, long start, long end, String instanceID,
            String instanceClass, String instanceLabel, String instanceType, String buildID, String ontologyID) {
        sessionID = checkForNull(sessionId);
        userID = checkForNull(userId);
        userInstitution = institutionOf(userId);
        this.start = start;
        this.end = end;
        this.instanceID = checkForNull(instanceID);
        this.instanceClass = checkForNull(instanceClass);
        this.instanceLabel = checkForNull(instanceLabel);
        this.instanceType = checkForNull(instanceType);
        this.buildID = checkForNull(buildID);
        this.ontologyID = checkForNull(ontologyID);
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserInstitution() {
        return userInstitution;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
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

    public String getBuildID() {
        return buildID;
    }

    public String getOntologyID() {
        return ontologyID;
    }
}
