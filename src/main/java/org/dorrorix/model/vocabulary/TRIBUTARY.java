/*
 * Defines the classes, object and data properties, and individuals grouped by the comments below
 * as OntEntity constants, most with a descriptive label. Each EIEntity is built once from
 * namespace plus identifier, getURI and toString return that URI, and getEntityFromUri turns a URI
 * string back into an entity, including unlisted terms in the namespace.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://eagle-i.org/ont/tributary/1.0/
 */
public enum TRIBUTARY implements OntEntity {

    // Classes
    conversation("Conversation"),

    // Tributary Object Props
    isAbout("isAboutResource", "is about Resource"),

    // Tributary Data Props
    isAboutName("isAboutName", "is Name of requested resource"),
    /**
     * The second argument becomes the entity's label only; the URI uses the first argument alone.
     */
    hasProviderContactEmail("hasProviderContactEmail", "is email address to use when contacting resource provider"),
    hasProviderContactName("hasProviderContactName", "is name to use when contacting resource provider"),

    // Tributary Object Props
    hasResourceRequestor("hasResourceRequestor", "has Resource Requestor"),
    hasCurrentState("hasCurrentState", "has Current State"),
    hasEvent("hasEvent", "has Event"),

    // Tributary Data Props
    hasReminder("hasReminder", "a Reminder is to be sent on this date"),

    // Tributary Individuals
    waitingForFeedback("WaitingForFeedback", "Waiting for feedback"),
    /**
     * Individuals are ordinary constants. Their position affects only the order in which values()
     * returns them, which getEntityFromUri scans, and that order cannot change its result while
     * identifiers stay distinct.
     */
    waitingForProvider("WaitingForProvider", "Waiting for provider"),
    waitingForRequestor("WaitingForRequestor", "Waiting for requestor"),
    inError("InError", "An error has occurred"),
    conversationClosed("ConversationClosed", "Conversation closed"),
    conversationGranted("ConversationGranted", "Conversation granted"),
    conversationCancelled("ConversationCancelled", "Conversation cancelled"),
    requestDenied("RequestDenied", "Request Denied"),

    // Tributary Data Props
    feedbackRemindersSent("feedbackRemindersSent", "Number of reminders sent to request feedback"),
    providerRemindersSent("providerRemindersSent", "Number of reminders sent to provider for response"),
    requestorRemindersSent("requestorRemindersSent", "Number of reminders sent to requestor for response"),
    conversationEvent("conversationEvent", "Event"),
    hasTextContent("hasTextContent", "plain-text content of precipitating email"),
    hasHtmlContent("hasHtmlContent", "html content of precipitating email"),

    // Tributary Person subclass
    tributaryPerson("TributaryPerson"),

    // Tributary Data Props for Tributary Person
    hasLabName("hasLabName", "has Lab Name"),
    hasTitle("hasTitle", "has Title"),
    hasInstitution("hasInstitution", "is Affiliated To"),
    hasInstitutionType("hasInstitutionType", "affiliated to Institution Type")
    ;
    
    /**
     * A literal constant; the constructor below may read it only because Java treats it as a
     * constant variable.
     */
    private final static String namespace = "http://eagle-i.org/ont/tributary/1.0/";
    private final String identifier;
    private final EIEntity entity;

    TRIBUTARY(String identifier) {
        this(identifier, "");
    }

    /**
     * Runs once per constant while the enum initializes, so every caller of getEntity gets the
     * same EIEntity.
     */
    TRIBUTARY(String identifier, String label) {
        this.identifier = identifier;
        this.entity = EIEntity.create(EIURI.create(namespace + identifier), label);
    }

    public static String getNamespace() {
        return namespace;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getURI() {
        return namespace + identifier;
    }

    @Override
    public EIEntity getEntity() {
        return entity; 
    }

    @Override
    public String toString() {
        return namespace + identifier;
    }

    /**
     * An exact URI match on a constant returns its labelled entity. Otherwise a URI starting with
     * the namespace, e.g. namespace + "hasPhone", gets a new entity labelled "hasPhone"; namespace
     * + "a/b" is labelled "b", because only the text after the last slash is kept. Null and other
     * URIs return NULL_ENTITY.
     */
    public static EIEntity getEntityFromUri(String uri) {
        for (TRIBUTARY value : values())
            if (value.getURI().equals(uri))
                return value.getEntity();
        if (uri != null && uri.startsWith(namespace))
            return EIEntity.create(uri, uri.substring(uri.lastIndexOf("/")+1));
        return EIEntity.NULL_ENTITY;
    }
    
}
