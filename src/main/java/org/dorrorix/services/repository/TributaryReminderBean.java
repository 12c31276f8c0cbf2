/*
 * Carries a reminder email whose text and HTML bodies are already rendered, and returns them
 * unchanged in place of template output. The sender and request details are built from the
 * conversation's requestor and its subject resource, with an empty description. Response links
 * cannot be changed, and mustCreate returns false.
 */
package org.dorrorix.services.repository;

import org.dorrorix.services.tributary.Person;
import org.dorrorix.services.tributary.TributaryConversation;
import org.dorrorix.services.util.EmailMessage;

/**
 * Bean to allow the sending of reminders about a Tributary conversation.
 * The text and html bodies are taken as-is from the given email message.
 */
public class TributaryReminderBean extends TributaryBean {
    private static final long serialVersionUID = 2773212356506830533L;

    private final String textMessage;
    private final String htmlMessage;
    private final TributaryConversation conversation;

    public TributaryReminderBean(EmailMessage emailMsg, 
            TributaryConversation conversation) {
        // The sender is just the requestor's name and email, and the request detail keeps the
        // resource URI and label with an empty description.
        super(
            new Person(conversation.getRequestor().getName(),
                    conversation.getRequestor().getEmail()), 
            new TributaryRequestDetailInfo(conversation.getAbout().getURI(),
                    conversation.getAbout().getLabel(), ""),
            emailMsg.getSubject());
        this.textMessage = emailMsg.getPlainTextEmailBody();
        this.htmlMessage = emailMsg.getHtmlBody();
        this.usesHtml = true;
        noReply = true;
        this.conversation = conversation;
    }
    
    @Override
    public String getTextMessage() {
        return textMessage;
    }
    
    /**
     * disableLinks has no effect because the HTML body is fixed when the bean is built.
     */
    @Override
    public String getHtmlMessage(boolean disableLinks) {
        return htmlMessage;
    }
    
    public TributaryConversation getConversation() {
        return conversation;
    }
    
    /**
     * Overridden as a no-op because the stored bodies already hold their links.
     */
    @Override
    public void setResponseLink(String responseLink) {
        // do nothing
    }

    @Override
    public boolean mustCreate() {
        return false;
    }
     
}
