/*
 * Holds one logged search; every field is set once in the constructor and afterwards only read
 * through getters.
 */
package org.dorrorix.search.logging;

import org.dorrorix.search.provider.SearchRequest;

/**
 * One search as queued by AsynchronousLoggerSearch; the strings pass through checkForNull, the
 * request is kept as given.
 */
public class LogInfoSearch extends LogInfo {
  private String sessionID;
  private String userID;
  private long start;
  private long end;
  private SearchRequest request;
  private long count;
  private String buildID;
  private String ontologyID;

  public LogInfoSearch(String sessionID, String userID, long start, long end, SearchRequest request, long count, String buildID, String ontologyID) {
    this.sessionID = checkForNull(sessionID);
    this.userID = checkForNull(userID);
    this.start = start;
    this.end = end;
    // Stores the caller's request object itself, so later changes to that request also show
    // through getRequest.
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

  /**
   * Start and end are returned exactly as given; nothing here relates them or derives a duration.
   */
  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }

  /**
   * Returns the constructor's request unchanged, which can be null since nothing here checks it.
   */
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
