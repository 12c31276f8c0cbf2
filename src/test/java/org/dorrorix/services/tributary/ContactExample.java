/*
 * Runs end to end against a real UI configuration: reads the settings, fills a TributaryBean from
 * the request.txt and request.html templates, and drives a TributaryConversation through its
 * states. Each transition is checked with isPermissibleNextState before addEvent is called. The
 * conversation is then marshalled with JAXB to the XML file and unmarshalled, and the copy is what
 * produces the re-send messages. The order matters: the UI configuration must be initialized
 * before getInstance is read.
 */
package org.dorrorix.services.tributary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import javax.xml.bind.JAXBContext;

import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.TributaryBean;
import org.dorrorix.services.repository.TributaryRequestDetailInfo;
import org.dorrorix.services.uiconfig.CommonUIConfig;
import org.dorrorix.services.uiconfig.ModelUIConfig;
import org.dorrorix.services.uiconfig.ModelUIConfigManager;
import org.dorrorix.services.util.EmailMessage;
import org.dorrorix.utilities.EIAppsPropertyKeys;

/**
 * Example (README): loads the UI configuration named by -Ddorrorix.apps.config, builds a contact
 * message from the templates in FOLDER, walks a conversation to CLOSED, saves it as XML, reads it
 * back and prints its re-send message. Usage: ContactExample FOLDER XML-FILE [DESCRIPTION]
 */
public class ContactExample {

    public static void main(String[] args) throws Exception {
        String dir = args[0];
        // The optional third argument replaces the default description.
        String description = args.length > 2 ? args[2] : "Two vials for a pilot study.";

        ModelUIConfigManager.initializeModelUI();
        ModelUIConfig ui = ModelUIConfig.getInstance();
        System.out.println("== UI configuration: central search " + ui.getCentralSearchUrl()
                + ", login required " + ui.requiresLogin() + ", term requests to " + ui.getTermRequestEmail());
        // Prints each external HTML fragment; a fragment that is not configured prints as empty
        // brackets.
        for (EIAppsPropertyKeys key : CommonUIConfig.EXTERNAL_CONTENT_TYPES) {
            System.out.println(key + " = [" + ui.getExternalContent(key).trim() + "]");
        }

        Person requester = new Person("Ann Lee", "ann.lee@example.org", "Postdoc", "Lee Lab",
                "Example University", "Academic");
        // The requester info carries a backslash so the templates show that it passes through
        // unchanged.
        TributaryRequestDetailInfo detail = new TributaryRequestDetailInfo(
                EIURI.create("http://127.0.0.1:8089/i/antibody-1"), "Anti-GFP antibody", description,
                "Budget code C:\\lab\\42", true, false);
        TributaryBean bean = new TributaryBean(requester, detail, "Request for Anti-GFP antibody");
        bean.setTextTemplate(read(dir, "request.txt"));
        bean.setHtmlTemplate(read(dir, "request.html"));
        bean.setCentralSearchUrl(ui.getCentralSearchUrl());
        bean.setTributaryHostUrl("http://127.0.0.1:8089/tributary");
        bean.setConversationId("42");
        bean.setContentSiteUrl("http://127.0.0.1:8089/network");
        bean.setMoreInfoPage("about.html");
        System.out.println("== Text message\n" + bean.getTextMessage());
        System.out.println("== HTML message\n" + bean.getHtmlMessage(false));

        TributaryConversation conversation = new TributaryConversation(bean, State.WAITING_FOR_PROVIDER);
        conversation.setProviderContactName("Bo Park");
        conversation.setProviderContactEmail("bo.park@example.org");
        long t = System.currentTimeMillis();
        // The first event is added with a null state, so the conversation stays in
        // WAITING_FOR_PROVIDER.
        conversation.addEvent(new Event(Event.EventLabel.CONVERSATION_CREATED, new Date(t),
                bean.getTextMessage(), bean.getHtmlMessage(false), true), null);
        // WAITING_FOR_PROVIDER may move to DENIED, so this provider response is recorded.
        step(conversation, new Event(Event.EventLabel.PROVIDER_RESPONSE, new Date(t + 1000),
                "Sorry, out of stock.", "<p>Sorry, out of stock.</p>", false), State.DENIED);
        step(conversation, new Event(Event.EventLabel.CONVERSATION_CLOSED, new Date(t + 2000),
                "Closed.", "<p>Closed.</p>", true), State.CLOSED);
        // CLOSED has no permitted next state, so this step prints "allowed? false" and the null
        // event is never added.
        step(conversation, null, State.WAITING_FOR_REQUESTOR);

        File xml = new File(args[1]);
        JAXBContext jaxb = JAXBContext.newInstance(TributaryConversation.class);
        jaxb.createMarshaller().marshal(conversation, xml);
        // Later output comes from this read-back copy, so it shows what survives the XML round
        // trip.
        TributaryConversation back = (TributaryConversation) jaxb.createUnmarshaller().unmarshal(xml);
        System.out.println("== Saved to " + xml + " and read back: " + back);

        // Only the provider response is re-sent, as a message addressed to the requester.
        for (Event event : back.getEvents()) {
            if (event.getEventLabel() == Event.EventLabel.PROVIDER_RESPONSE) {
                EmailMessage message = back.getMessage(event);
                System.out.println("== Re-send message\n" + message + "\n\n" + message.getPlainTextEmailBody()
                        + "\n" + message.getHtmlBody());
            }
        }
        // The latest event is the close; it is printed as the contact bean the repository would
        // use to re-send it.
        System.out.println("== Re-send of the close via the repository: "
                + back.getContactBean(back.getLatestEvent()));
    }

    /**
     * Prints whether the move is allowed and records the event with its new state only when it is.
     */
    private static void step(TributaryConversation conversation, Event event, State next) {
        boolean allowed = conversation.isPermissibleNextState(next);
        System.out.println(conversation.getCurrentState() + " -> " + next + " allowed? " + allowed);
        if (allowed) {
            conversation.addEvent(event, next);
        }
    }

    /**
     * Reads a template from the folder as UTF-8.
     */
    private static String read(String dir, String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8);
    }
}
