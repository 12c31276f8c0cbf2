/*
 * Tests TributaryConversation: the labels it derives from its request bean, which state changes
 * isPermissibleNextState allows, how it survives a JAXB round trip, and which re-send message
 * getMessage and getContactBean build for an event. Re-sent mail comes from a postmaster, whose
 * name and address the class setup writes to a temporary properties file named by the
 * dorrorix.apps.config system property. The property is cleared after the class so other tests do
 * not read it.
 */
package org.dorrorix.services.tributary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.bind.JAXBContext;

import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.BasicContactBean;
import org.dorrorix.services.repository.ContactBean;
import org.dorrorix.services.repository.TributaryBean;
import org.dorrorix.services.repository.TributaryReminderBean;
import org.dorrorix.services.repository.TributaryRequestDetailInfo;
import org.dorrorix.services.tributary.Event.EventLabel;
import org.dorrorix.services.util.EmailMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TributaryConversationTest {

    private static final EIURI RESOURCE = EIURI.create("http://node.example.org/i/ab-1");

    @BeforeClass
    public static void postmasterSettings() throws Exception {
        // A temporary file, deleted when the JVM exits, holds only the postmaster settings the
        // re-send sender needs.
        File settings = File.createTempFile("apps", ".properties");
        settings.deleteOnExit();
        Files.write(settings.toPath(), ("dorrorix.email.postmaster.name=Postmaster\n"
                + "dorrorix.email.postmaster.address=postmaster@example.org\n").getBytes("UTF-8"));
        System.setProperty("dorrorix.apps.config", settings.getPath());
    }

    @AfterClass
    public static void clearSettings() {
        System.clearProperty("dorrorix.apps.config");
    }

    /**
     * Requestor Ann Lee, provider contact Bo Park, starting in WAITING_FOR_PROVIDER.
     */
    private static TributaryConversation conversation() {
        TributaryBean bean = new TributaryBean(new Person("Ann Lee", "ann@example.org"),
                new TributaryRequestDetailInfo(RESOURCE, "Anti-GFP", "two vials"), "Request");
        TributaryConversation c = new TributaryConversation(bean, State.WAITING_FOR_PROVIDER);
        c.setProviderContactName("Bo Park");
        c.setProviderContactEmail("bo@example.org");
        return c;
    }

    /**
     * Bodies are derived from the label, e.g. PROVIDER_RESPONSE gives "PROVIDER_RESPONSE text" and
     * "<p>PROVIDER_RESPONSE</p>".
     */
    private static Event event(EventLabel label, long time, boolean viaRepository) {
        return new Event(label, new Date(time), label + " text", "<p>" + label + "</p>", viaRepository);
    }

    /** Created, provider response, closed; saved as XML, read back, re-sent. */
    @Test
    public void conversationIsWalkedSavedReadBackAndResent() throws Exception {
        TributaryConversation c = conversation();
        // The label is "Conversation re: " followed by the request's resource label.
        assertEquals("Conversation re: Anti-GFP", c.getLabel());
        // A null state records the event and leaves the state unchanged.
        c.addEvent(event(EventLabel.CONVERSATION_CREATED, 1000, true), null);
        assertTrue(c.isPermissibleNextState(State.DENIED));
        c.addEvent(event(EventLabel.PROVIDER_RESPONSE, 2000, false), State.DENIED);
        assertTrue(c.isPermissibleNextState(State.CLOSED));
        c.addEvent(event(EventLabel.CONVERSATION_CLOSED, 3000, true), State.CLOSED);

        JAXBContext jaxb = JAXBContext.newInstance(TributaryConversation.class);
        StringWriter xml = new StringWriter();
        jaxb.createMarshaller().marshal(c, xml);
        TributaryConversation back = (TributaryConversation) jaxb.createUnmarshaller()
                .unmarshal(new StringReader(xml.toString()));

        assertEquals(State.CLOSED, back.getCurrentState());
        assertEquals(RESOURCE, back.getTopicUri());
        assertEquals("Anti-GFP", back.getTopicLabel());
        assertEquals(c.getRequestor(), back.getRequestor());
        // Event lists are compared by equality, so label, date, bodies and the repository flag
        // must all survive the XML round trip.
        assertEquals(c.getEvents(), back.getEvents());

        // A provider response is re-sent to the requestor, from the postmaster, with the event's
        // plain text as its body.
        EmailMessage resend = back.getMessage(event(EventLabel.PROVIDER_RESPONSE, 2000, false));
        assertEquals("Resending email from resource-provider", resend.getSubject());
        assertEquals("ann@example.org", resend.getTo().get(0).getAddress().getAddress());
        assertEquals("Postmaster <postmaster@example.org>", resend.getFrom().toString());
        assertEquals("PROVIDER_RESPONSE text", resend.getPlainTextEmailBody());

        // The test expects the contact bean's text message to be the event's HTML body,
        // "<p>CONVERSATION_CLOSED</p>".
        ContactBean bean = back.getContactBean(back.getLatestEvent());
        assertTrue(bean instanceof BasicContactBean);
        assertEquals("<p>CONVERSATION_CLOSED</p>", bean.getTextMessage());
        assertEquals(RESOURCE, bean.getResourceURI());
    }

    @Test
    public void onlyTheListedStateTransitionsAreAllowed() {
        TributaryConversation c = conversation();
        // Tries every state against every state and records each allowed pair as "from>to".
        String allowed = "";
        for (State from : State.values()) {
            c.setCurrentState(from);
            for (State to : State.values()) {
                if (c.isPermissibleNextState(to)) {
                    allowed += from + ">" + to + " ";
                }
            }
        }
        // CLOSED and CANCELLED allow no next state, and WAITING_FOR_FEEDBACK allows only CLOSED.
        assertEquals("WAITING_FOR_PROVIDER>WAITING_FOR_REQUESTOR WAITING_FOR_PROVIDER>DENIED "
                + "WAITING_FOR_REQUESTOR>WAITING_FOR_PROVIDER WAITING_FOR_REQUESTOR>CANCELLED "
                + "WAITING_FOR_FEEDBACK>CLOSED DENIED>CLOSED ", allowed);
    }

    @Test
    public void closeSendsOnlyAfterTwoEventsAndRequesterResponsesGoToTheProvider() {
        TributaryConversation c = conversation();
        Event close = event(EventLabel.CONVERSATION_CLOSED, 3000, true);
        // addEvent returns the conversation, so calls can be chained.
        c.addEvent(event(EventLabel.CONVERSATION_CREATED, 1000, true), null).addEvent(close, State.CLOSED);
        // With only the created and closed events, the close sends nothing and getMessage returns
        // null.
        assertFalse(c.sendsMessage(close));
        assertNull(c.getMessage(close));
        // Loading a third event makes sendsMessage true for the close.
        c.loadEvent(event(EventLabel.REQUESTER_RESPONSE, 2000, true));
        assertTrue(c.sendsMessage(close));
        // a close has neither provider nor requestor as its recipient: no message
        assertNull(c.getMessage(close));

        // A requester response is re-sent to the provider contact.
        EmailMessage toProvider = c.getMessage(event(EventLabel.REQUESTER_RESPONSE, 2000, true));
        assertEquals("Re-sending email from resource-searcher", toProvider.getSubject());
        assertEquals("Bo Park <bo@example.org>", toProvider.getTo().get(0).toString());
    }

    @Test
    public void conversationsWithoutResourceAreEqualForTheSameRequestor() {
        // Both requests have a null resource URI; the test expects the conversations to be equal
        // with equal hash codes.
        TributaryConversation a = new TributaryConversation(new TributaryBean(new Person("Ann Lee", "ann@example.org"),
                new TributaryRequestDetailInfo(null, "Anti-GFP", "two vials"), "Request"), State.WAITING_FOR_PROVIDER);
        TributaryConversation b = new TributaryConversation(new TributaryBean(new Person("Ann Lee", "ann@example.org"),
                new TributaryRequestDetailInfo(null, "Anti-GFP", "two vials"), "Request"), State.WAITING_FOR_PROVIDER);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    /** The reminder carries the given bodies and is sent by the requestor. */
    @Test
    public void reminderTakesTheMessageBodiesAndTheRequestorAsSender() {
        TributaryConversation c = conversation();
        // Only the subject is given; the bodies are set afterwards.
        EmailMessage msg = new EmailMessage("Reminder", null, null, null, null, null);
        msg.setPlainText("please answer $1");
        msg.setHtmlBody("<p>please answer</p>");
        TributaryReminderBean reminder = new TributaryReminderBean(msg, c);
        // The "$1" in the body must come through unchanged.
        assertEquals("please answer $1", reminder.getTextMessage());
        assertEquals("<p>please answer</p>", reminder.getHtmlMessage(false));
        assertEquals("ann@example.org", reminder.getRequesterEmail());
        assertEquals(RESOURCE, reminder.getResourceURI());
        // A reminder belongs to an existing conversation, and mustCreate returns false for it.
        assertFalse(reminder.mustCreate());
    }
}
