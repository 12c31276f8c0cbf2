package org.dorrorix.services.logger;

import org.dorrorix.model.EIURI;
import org.dorrorix.services.util.CommonServicesUtil;

/**
 * Base type for the entries the loggers of this package queue; the record itself (checkForNull,
 * the XML columns) is the search logging one.
 */
public abstract class LogInfo extends org.dorrorix.search.logging.LogInfo {
    private String sessionID;
    private String userID;
    private String userInstitution;
    private long start;
    private long end;
    private String buildID;
    private String ontologyID;

    protected LogInfo() {
    }

    protected LogInfo(String sessionId, String userId, long start, long end, String buildID, String ontologyID) {
        sessionID = checkForNull(sessionId);
        userID = checkForNull(userId);
        userInstitution = institutionOf(userId);
        this.start = start;
        this.end = end;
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

    public String getBuildID() {
        return buildID;
    }

    public String getOntologyID() {
        return ontologyID;
    }

    /**
     * A user id is the user's URI in the repository of the user's institution, so the node URL
     * of that URI names the institution; "null" when there is no user or the id is not a URI.
     */
    protected String institutionOf(String userId) {
        return checkForNull(userId == null ? null : CommonServicesUtil.getHostUrlFromInstanceURI(EIURI.create(userId)));
    }
}
