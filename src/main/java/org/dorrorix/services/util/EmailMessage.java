/*
 * Carries one outgoing mail: subject, sender, recipient lists, reply-to and bounce addresses, and
 * two bodies. The headers are fixed at construction and the plain text and HTML bodies are set
 * afterwards, so a sender must set both before reading them or they stay null. Each address is a
 * Recipient pairing an optional display name with a parsed InternetAddress.
 */
package org.dorrorix.services.util;

import java.io.Serializable;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A mail ready to send: subject, sender, recipients, reply-to and bounce addresses, and a plain
 * text and an HTML body.
 */
public class EmailMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A named mail address. */
    public static class Recipient implements Serializable {
        /**
         * Both fields are final, so a Recipient never changes once built.
         */
        private static final long serialVersionUID = 1L;
        private final String name;
        private final InternetAddress address;

        /**
         * @throws AddressException if email is not a valid address
         */
        public Recipient(String name, String email) throws AddressException {
            // The second argument asks for strict parsing, so a malformed address throws here
            // instead of failing later at send time.
            this(name, new InternetAddress(email, true));
        }

        public Recipient(String name, InternetAddress address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public InternetAddress getAddress() {
            return address;
        }

        /** e.g. Ann Lee &lt;ann@example.org&gt; */
        @Override
        public String toString() {
            return (name == null ? "" : name + " ") + "<" + address.getAddress() + ">";
        }
    }

    /**
     * Header fields are final; the lists are kept as passed in, so later changes to a passed list
     * show up in this message.
     */
    private final String subject;
    private final Recipient from;
    private final List<Recipient> to;
    private final Recipient replyTo;
    private final Recipient bounce;
    private final List<Recipient> cc;
    /**
     * Bodies are mutable and start as null, unlike the headers.
     */
    private String plainText;
    private String htmlBody;

    public EmailMessage(String subject, Recipient from, List<Recipient> to, Recipient replyTo,
            Recipient bounce, List<Recipient> cc) {
        this.subject = subject;
        this.from = from;
        this.to = to;
        this.replyTo = replyTo;
        this.bounce = bounce;
        this.cc = cc;
    }

    public String getSubject() {
        return subject;
    }

    public Recipient getFrom() {
        return from;
    }

    public List<Recipient> getTo() {
        return to;
    }

    public Recipient getReplyTo() {
        return replyTo;
    }

    public Recipient getBounce() {
        return bounce;
    }

    /** May be null: no copies. */
    public List<Recipient> getCc() {
        return cc;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getPlainTextEmailBody() {
        return plainText;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    @Override
    public String toString() {
        // Leaves out both bodies; the Cc line appears only when cc is non-null, so an empty list
        // prints "Cc: []".
        return "Subject: " + subject + "\nFrom: " + from + "\nTo: " + to + "\nReply-To: "
                + replyTo + "\nBounce: " + bounce + (cc == null ? "" : "\nCc: " + cc);
    }
}
