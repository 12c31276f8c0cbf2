/*
 * Carries the details of one contact request for logging: the session, client IP, build and
 * ontology identifiers, plus a ContactBean whose requester name, email, subject and resource ID
 * are read on demand through the getters. The four string fields pass through checkForNull from
 * LogInfo when constructed, but the bean is stored as given, so the bean-backed getters and
 * toString need a non-null bean.
 */
package org.dorrorix.services.logger;

import org.dorrorix.services.repository.ContactBean;

public class LogInfoContact extends LogInfo {
   private String sessionID;
   private String clientIP;
   private ContactBean msg;
   private String buildID;
   private String ontologyID;
    
    public LogInfoContact( String session, String ip, ContactBean msg, String bid, String oid){
        sessionID = checkForNull(session);
        clientIP = checkForNull(ip);
        this.msg = msg;
        buildID = checkForNull(bid);
        ontologyID = checkForNull(oid);
    }

    public String getSessionID() {
        return(sessionID);
    }

    public String getClientIP() {
        return(clientIP);
    }

    public String getInstanceID() {
        return msg.getResourceID();
    }
    
    public String getFromName() {
        return msg.getRequesterName();
    }

    public String getFromEmail() {
        return msg.getRequesterEmail();
    }

    public String getSubject() {
        return msg.getSubject();
    }

    /**
     * Returns the bean's resource ID, the same value that getInstanceID returns.
     */
    public String getLabel() {
        return msg.getResourceID();
    }
    
    public String getBuildID() {
        return buildID;
    }
    
    public String getOntologyID() {
        return ontologyID ;
    }    

    @Override
    public String toString(){
        return "Session ID: "+sessionID+
                " clientIP: "+clientIP+
                msg.toString()+
                " buildID: "+buildID+
                " ontologyID: "+ontologyID;
    }

}
