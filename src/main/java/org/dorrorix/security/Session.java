/*
 * Holds a session's identity as four strings set only by the constructor, with a static check that
 * a session has a non-empty id and user URI.
 */
package org.dorrorix.security;

import java.io.Serializable;

public class Session implements Serializable {

    private Session() {
    }

    /**
     *
     * @param session a session object
     * @return true if session is valid
     */
    public static boolean isValid(Session session) {
        if (session == null) {
            return false;
        }
        // Only the session id and user URI are checked; a session with a null user name or
        // institution id still counts as valid.
        return session.getSessionId() != null && session.getSessionId().length() > 0
                && session.getUserURI() != null && session.getUserURI().length() > 0;
    }

    private String sessionId;
    private String userName;
    private String userURI;
    private String institutionId;

    /**
     * The institution id comes before the user name here, unlike the field order.
     */
    public Session(String sessionId, String institutionId, String userName, String userUri) {
        this.sessionId = sessionId;
        this.institutionId = institutionId;
        this.userName = userName;
        this.userURI = userUri;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserURI() {
        return userURI;
    }
}
