package org.dorrorix.services.logger;

import org.dorrorix.search.provider.SearchRequest;

/**
 * Log record for one search. The string fields pass through checkForNull, while the request is
 * kept exactly as given.
 */
public class LogInfoSearch extends LogInfo {
    private SearchRequest request;
    private long count;

    public LogInfoSearch(String sessionId, String userId, long start, long end, SearchRequest request, long count,
            String buildID, String ontologyID) {
        super(sessionId, userId, start, end, buildID, ontologyID);
        this.request = request;
        // count is stored as given; nothing here derives it from request or checks that the two
        // agree.
        this.count = count;
    }

    public SearchRequest getRequest() {
        return request;
    }

    public long getCount() {
        return count;
    }
}
