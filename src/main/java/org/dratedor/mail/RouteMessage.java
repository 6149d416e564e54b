package org.dratedor.mail;

import dalviro.mailer.Addresses;
import dalviro.mailer.OutboxMessage;
import dalviro.mailer.Persona;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;

/**
 * Routes a stored message: a new message to the given addresses carrying the note text and the
 * stored message as an inline message/rfc822 attachment (the "&lt;RFC822&gt;" marker of
 * X-Attachments that MimeEncode reads), placed in the outbox and sent now or later.
 */
public class RouteMessage {
    /** Logging */
    private static Logger log = Logger.getLogger(RouteMessage.class.getName());

    /** Attachment marker for an inline message/rfc822 part. */
    private static final String RFC822_MARKER = "<RFC822>";

    /**
     * @param note the message to route
     * @param persona sender persona
     * @param to addressees (comma separated)
     * @param noteText body text of the routing message
     * @param sendLater true to leave it in the outbox
     * @param wordWrap wrap column, or -1 for no word wrap
     */
    public static void routeMessage(MailerFrame parent, Message note, Persona persona, String to,
            String noteText, boolean sendLater, int wordWrap) throws IOException {
        if (log.isDebugEnabled())
            log.debug("Routing " + note.getFile() + " to " + to);
        OutboxMessage out = new OutboxMessage(parent);
        out.toaddr = Addresses.parseAddresses("To:", to);
        out.persona = persona;
        out.folder = persona.getFolder();
        // A missing subject gives just "Fwd: ".
        out.subject = "Fwd: " + (note.subject == null ? "" : note.subject);
        out.body = noteText;
        // -1 turns word wrap off; wordWrapValue then holds -1.
        out.wordwrap = wordWrap != -1;
        out.wordWrapValue = wordWrap;
        // The file path followed by the marker makes the stored message an inline message/rfc822
        // part, not an ordinary file attachment.
        out.attachments = note.getFile().getPath() + RFC822_MARKER;
        // sendLater false sends the message now; true leaves it in the outbox.
        out.sendImmediate = !sendLater;
        out.createMessage();
    }
}
