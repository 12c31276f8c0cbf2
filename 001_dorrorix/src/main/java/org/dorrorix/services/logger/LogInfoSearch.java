package org.dorrorix.services.logger;

import org.dorrorix.search.provider.SearchRequest;

/**
 * Log record for one search. The string fields pass through checkForNull, while the request is
 * kept exactly as given.
 */
public class LogInfoSearch extends LogInfo {
    private String sessionID;
    private String userID;
    private String userInstitution;
    private long start;
    private long end;
    private SearchRequest request;
    private long count;
    private String buildID;
    private String ontologyID;

    public LogInfoSearch(String sessionId, String userId, long start, long end, SearchRequest request, long count,
            String buildID, String ontologyID) {
        sessionID = checkForNull(sessionId);
        userID = checkForNull(userId);
        userInstitution = institutionOf(userId);
        this.start = start;
        this.end = end;
        this.request = request;
        this.count = count;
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

    public SearchRequest getRequest() {
        return request;
    }

    public long getCount() {
        return count;
    }

    public String getBuildID() {
        return buildID;
    }

    public String getOntologyID() {
        return ontologyID;
    }
}
