package org.dorrorix.datatools;

import java.io.Serializable;

import org.dorrorix.model.EIURI;

/**
 * A user logged in to the repository, with the session id the repository provider keeps for the login.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private EIURI userURI;
    private String sessionId;

    /** For GWT RPC only. */
    public User() {
    }

    /**
     * ClientRepositoryToolsManager builds its Session from these three values, so none may be null
     * there.
     */
    public User(String userName, EIURI userURI, String sessionId) {
        this.userName = userName;
        this.userURI = userURI;
        this.sessionId = sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public EIURI getUserURI() {
        return userURI;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return userName + " <" + userURI + ">";
    }
}
