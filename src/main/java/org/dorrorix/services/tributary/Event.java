/*
 * Records one step of a conversation: its label, its date, the text and HTML content of its
 * message, and whether it was sent through the repository. Every field is bound to XML directly,
 * and all five take part in equality and hashing, so two events with the same content but
 * different dates are different events.
 */
package org.dorrorix.services.tributary;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Something that happened in a conversation: what, when, the message it carried (text and HTML)
 * and whether that message went through the repository (rather than by mail).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of conversation steps, from creation through requests, responses, feedback and
     * cancellations to closing.
     */
    public enum EventLabel {
        CONVERSATION_CREATED,
        INITIAL_REQUEST_VIA_REPOSITORY,
        PROVIDER_RESPONSE,
        REQUESTER_RESPONSE,
        REQUESTER_FEEDBACK,
        CANCEL_REQUEST_NO_NOTIFICATION,
        CANCEL_REQUEST_WITH_NOTIFICATION,
        CONVERSATION_CLOSED
    }

    /**
     * With field access every one of these fields, including the boolean flag, is written to and
     * read from XML.
     */
    private EventLabel eventLabel;
    private Date eventDate;
    private String eventTextContent;
    private String eventHtmlContent;
    private boolean viaRepository;

    /**
     * Leaves all fields null and the repository flag false; needed for XML unmarshalling.
     */
    public Event() {
    }

    public Event(EventLabel eventLabel, Date eventDate, String eventTextContent,
            String eventHtmlContent, boolean viaRepository) {
        this.eventLabel = eventLabel;
        this.eventDate = eventDate;
        this.eventTextContent = eventTextContent;
        this.eventHtmlContent = eventHtmlContent;
        this.viaRepository = viaRepository;
    }

    public EventLabel getEventLabel() {
        return eventLabel;
    }

    /**
     * Returns the stored Date object itself, so changes made to it by a caller show up in this
     * event.
     */
    public Date getEventDate() {
        return eventDate;
    }

    public String getEventTextContent() {
        return eventTextContent;
    }

    public String getEventHtmlContent() {
        return eventHtmlContent;
    }

    /**
     * False for events built with the no-argument constructor until a value is bound from XML.
     */
    public boolean sendsViaRepository() {
        return viaRepository;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal events always hash alike.
        return Objects.hash(eventLabel, eventDate, eventTextContent, eventHtmlContent,
                viaRepository);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Event o = (Event) obj;
        // Enum labels are compared by identity, which is exact for enum constants; the date, text
        // and HTML are compared null-tolerantly.
        return eventLabel == o.eventLabel && Objects.equals(eventDate, o.eventDate)
                && Objects.equals(eventTextContent, o.eventTextContent)
                && Objects.equals(eventHtmlContent, o.eventHtmlContent)
                && viaRepository == o.viaRepository;
    }

    @Override
    public String toString() {
        // Omits the text and HTML content, so logging an event does not print message bodies.
        return "Event [" + eventLabel + ", " + eventDate + ", viaRepository=" + viaRepository
                + "]";
    }
}
