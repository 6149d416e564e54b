package org.dratedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Path;

import org.dratedor.gui.Compose;
import org.dratedor.server.DriverState;
import org.dratedor.server.ServerStorage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch modes (job 3), each a start of the launcher that ends by itself: -getmail retrieves
 * into the inbox and keeps the UIDLs of the messages left on the server, so a second run fetches
 * nothing again; -mailto opens a composer for the address (main below plays the user, who writes
 * and sends) and the message goes out through the account's SMTP server.
 */
class BatchModeTest {

    @TempDir
    Path dir;

    @Test
    void getMailThenMailto() throws Exception {
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        try {
            mail.setUser("alice@example.test", "alice", "secret").deliver(GreenMailUtil.newMimeMessage(
                    "From: bob@example.test\r\nTo: alice@example.test\r\nSubject: Batch\r\n\r\nBody\r\n"));
            // Inbound1 below is the POP3 server that account stores first.
            String data = AccountsTest.account(dir, mail);
            File account = new File(data, "MailData/Test");
            // The POP3 server keeps what it delivers and hands on new messages only.
            AccountSettings profile = AccountSettings.getInstance(new File(account, "Account.Settings"));
            DriverState pop = new DriverState();
            // The stored POP3 settings are loaded, changed and saved back under the same id.
            pop.getHashtable().putAll(new ServerStorage(profile).loadServer("Inbound1"));
            pop.setDeleteRetrievedMessages(false);
            pop.setNewMailOnly(true);
            new ServerStorage(profile).saveServer(pop);
            Profile.doSave();

            File inbox = new File(account, "inbox");
            // Each run must leave exactly one message: the second run fetched nothing again, since
            // the message stayed on the server.
            for (int run = 0; run < 2; run++) {
                AccountsTest.run(dir, mailer.class.getName(), "-d", data, "-a", "Test", "-getmail", "-nologo");
                assertEquals(1, inbox.listFiles((d, n) -> n.endsWith(".POP")).length);
            }

            AccountsTest.run(dir, BatchModeTest.class.getName(), "-d", data, "-a", "Test", "-nologo",
                    "-mailto", "bob@example.test");
            MimeMessage[] got = mail.getReceivedMessages();
            // The message delivered at the start, still on the server, plus the one sent through
            // -mailto, which comes second.
            assertEquals(2, got.length);
            assertEquals("From -mailto", got[1].getSubject());
            // The sent message also lands in the account's sent folder.
            assertEquals(1, new File(account, "sent").listFiles((d, n) -> n.endsWith(".POP")).length);
        } finally {
            mail.stop();
        }
    }

    /** The user of the -mailto run: writes the message in the composer that opens and sends it. */
    public static void main(String[] args) {
        Thread user = new Thread(() -> {
            try {
                Compose compose = AccountsTest.waitFor(Compose.class);
                // Subject and text are set on the event thread and are in place before the send
                // starts.
                EventQueue.invokeAndWait(() -> {
                    compose.setSubject("From -mailto");
                    compose.setText("Sent in batch mode.", false);
                });
                // The Send Now button runs on its own thread ("sendMessageNow&").
                new Thread(compose::sendMessageNow).start();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                // halt ends the process with status 3, so the test's status-0 assertion fails with
                // the trace.
                Runtime.getRuntime().halt(3);
            }
        }, "test user");
        // A daemon thread does not keep the process alive after the program exits.
        user.setDaemon(true);
        user.start();
        mailer.main(args);
    }
}
