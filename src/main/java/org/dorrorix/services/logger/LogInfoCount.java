package org.dorrorix.services.logger;

import org.dorrorix.search.provider.SearchRequest;

/**
 * Log record for one count request. The string fields pass through checkForNull, while the
 * request is kept exactly as given.
 */
public class LogInfoCount extends LogInfo {
    private SearchRequest request;

    public LogInfoCount(String sessionId, String userId, long start, long end, SearchRequest request,
            String buildID, String ontologyID) {
        super(sessionId, userId, start, end, buildID, ontologyID);
        // The request reference is stored as passed, so changes the caller later makes to it also
        // show through getRequest.
        this.request = request;
    }

    public SearchRequest getRequest() {
        return request;
    }
}
