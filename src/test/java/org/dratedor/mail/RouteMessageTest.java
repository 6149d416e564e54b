/*
 * Routes a stored inbox message to two recipients and checks what lands in the outbox. The test
 * builds the main window by reflection and a FolderList for an account under a temporary system
 * directory, with one message file written to the inbox. It then checks the routed message's
 * subject, recipients, attachment and body text. The static MailerFrame.folderlist is set here and
 * cleared in tearDown, where the window is also disposed.
 */
package org.dratedor.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalviro.mailer.CharacterSets;
import dalviro.mailer.FolderItem;
import dalviro.mailer.FolderList;
import dalviro.mailer.Headers;
import dalviro.mailer.Persona;
import dalviro.mailer.jstreet;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.dratedor.MailerFrame;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Routing a stored message (needs a display: CI runs the tests under Xvfb).
 */
public class RouteMessageTest {

    @TempDir
    File system;

    /**
     * Kept as a field so tearDown can dispose the window after each test.
     */
    private MailerFrame frame;

    @AfterEach
    void tearDown() {
        MailerFrame.folderlist = null;
        frame.dispose();
    }

    @Test
    void routeLaterPutsARoutingMessageInTheOutbox() throws Exception {
        MailerFrame.SystemDirectory = system.getPath();
        File account = new File(system, "MailData/test");
        // The inbox folder must exist before the message file can be written into it.
        new File(account, jstreet.INBOX).mkdirs();
        File original = new File(account, "inbox/G0000001.POP");
        Files.writeString(original.toPath(), "From: a@example.org\nSubject: report\n\nthe report\n");
        Constructor<jstreet> c = jstreet.class.getDeclaredConstructor(CommandLineArgs.class);
        c.setAccessible(true);
        frame = c.newInstance(new CommandLineArgs(new String[0]));
        // loaded at program start
        CharacterSets.getInstance();
        AccountSettings profile = AccountSettings.getInstance(account.getPath());
        FolderList list = new FolderList(frame, account.getPath());
        list.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12));
        MailerFrame.folderlist = list;
        list.load();
        // The folder list loads asynchronously; this polls up to 500 times at 10 ms, about 5
        // seconds.
        for (int i = 0; i < 500 && !list.isLoaded(); i++)
            Thread.sleep(10);

        Message note = list.getInbasketFolder().getFolderIndex().getIndexItem(0);
        // The recipients go in as one comma-separated string, and the note text as a separate
        // argument.
        RouteMessage.routeMessage(frame, note, new Persona(profile, "Default"),
                "bob@example.org, carol@example.org", "Please read this.", true, -1);

        FolderItem outbox = list.getOutbasketFolder();
        assertEquals(1, outbox.countMessages());
        Message routed = outbox.getFolderIndex().getIndexItem(0);
        Headers hdr = new Headers(routed.getFile());
        // The forwarded subject gets the "Fwd: " prefix.
        assertEquals("Fwd: report", hdr.getSubject());
        assertTrue(hdr.getTo().contains("bob@example.org") && hdr.getTo().contains("carol@example.org"));
        // The original is attached by its file path with the "<RFC822>" suffix, not copied into
        // the body.
        assertEquals(original.getPath() + "<RFC822>", hdr.getAttachments());
        // The note given to routeMessage must appear in the routed message's file.
        assertTrue(Files.readString(routed.getFile().toPath()).contains("Please read this."));
    }
}
