package org.dratedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dratedor.server.DriverState;
import org.dratedor.server.POP3Driver;
import org.dratedor.server.SMTPDriver;
import org.dratedor.server.ServerStorage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The whole program (jobs 1, 5 and 7): started from its launcher on a data directory, in a process
 * of its own (MailerUser plays the user there), since File > Exit ends the process.
 */
class MailerTest {
    private GreenMail mail;
    private GreenMailUser alice;

    @TempDir
    Path dir;

    @BeforeEach
    void start() {
        // Each test gets its own servers on free ports, with alice and bob as users.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        alice = mail.setUser("alice@example.test", "alice", "secret");
        mail.setUser("bob@example.test", "bob", "secret");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /** Runs the program with MailerUser doing the job; returns what the user saw. */
    private Map<String, String> run(String job, String... args) throws Exception {
        // The job name is MailerUser's first argument; the program's own arguments follow it.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MailerUser.class.getName(), job));
        cmd.addAll(List.of(args));
        File output = dir.resolve(job + ".out").toFile();
        // Standard error is merged into the job's output file, so it shows in a failed assertion.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        // After 150 s the process is killed, and the assertion below fails with everything it
        // printed.
        boolean ended = p.waitFor(150, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        String text = Files.readString(output.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(ended && p.exitValue() == 0, "the program did not end by itself with status 0:\n" + text);
        Map<String, String> seen = new HashMap<>();
        // Only lines of the form key=value, whose key is lowercase letters, are kept, so stack
        // traces and other output are skipped. "windows=SplashThread jstreet" gives key "windows"
        // and value "SplashThread jstreet". A later line with the same key replaces an earlier
        // one, and trim drops a trailing \r.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).matches("[a-z]+")) {
                seen.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        }
        // Every job must report its windows; without them the failure shows the whole output.
        assertTrue(seen.containsKey("windows"), text);
        return seen;
    }

    @Test
    void startOnAnEmptyDirectory() throws Exception {
        String data = dir.resolve("data").toString();
        // No -a: the program has no account yet and asks for one.
        Map<String, String> seen = run("first", "-d", data);
        // Splash, the new-account dialog and the Settings dialog, then the main window.
        assertEquals("SplashThread NewAccount jstreet OptionsDialog", seen.get("windows"));
        assertEquals("inbox outbox drafts sent trash", seen.get("folders"));
        assertEquals("true true true true true", seen.get("parts"));
        assertTrue(seen.get("title").contains("Test/inbox"), seen.get("title"));
        // The status line does not stay at "Loading folders...".
        assertNotEquals("Loading folders...", seen.get("status"));
        File account = new File(data, "MailData/Test");
        assertTrue(new File(account, "Account.Settings").isFile());
        // File > Exit saved the settings: the new account is the default one.
        assertTrue(Files.readString(Path.of(data, "jstreet.ini")).contains("Default<~>Account=Test"));

        // With its servers set, a second start opens the main window directly.
        seen = run("again", "-d", account());
        assertEquals("SplashThread jstreet", seen.get("windows"));
        assertEquals("true true true true true", seen.get("parts"));
    }

    /** An account "Test" whose servers and persona are stored as the Settings dialog stores them. */
    private String account() throws Exception {
        File account = dir.resolve("data/MailData/Test").toFile();
        account.mkdirs();
        AccountSettings profile = AccountSettings.getInstance(new File(account, "Account.Settings"));
        ServerStorage storage = new ServerStorage(profile);
        add(storage, POP3Driver.TYPE, mail.getPop3().getPort(), true);
        add(storage, SMTPDriver.TYPE, mail.getSmtp().getPort(), false);
        storage.save();
        // The default persona, in the keys the personas page writes (Persona needs a main window).
        profile.setPersonaList("Alice,");
        profile.writeBool("Alice", "DefaultPersona", true);
        profile.writeString("Alice", "FromName", "Alice");
        profile.writeString("Alice", "FromAddress", "alice@example.test");
        Profile.doSave();
        return dir.resolve("data").toString();
    }

    private static void add(ServerStorage storage, String type, int port, boolean inbound) {
        DriverState s = new DriverState();
        s.getHashtable().put(DriverState.TYPE, type);
        s.setHost("127.0.0.1");
        s.setPort(port);
        s.setUser("alice");
        s.setPassword("secret");
        s.setID(storage.createId(inbound));
        storage.saveServer(s);
        (inbound ? storage.getInboundServers() : storage.getOutboundServers()).addElement(s.getID());
    }

    @Test
    void getMail() throws Exception {
        alice.deliver(GreenMailUtil.newMimeMessage(
                "From: bob@example.test\r\nTo: alice@example.test\r\nSubject: Hello from Bob\r\n\r\n"
                        + "The body of the first message.\r\n"));
        Map<String, String> seen = run("getmail", "-d", account(), "-a", "Test");
        assertEquals("Hello from Bob", seen.get("list"));
        assertTrue(seen.get("viewer").contains("The body of the first message."), seen.get("viewer"));
        // Viewed, so no longer counted as unread.
        assertEquals("inbox", seen.get("inbox"));
        // Deleted from the server after retrieval, as the POP3 server's settings say.
        assertEquals(0, mail.getReceivedMessages().length);
        File[] files = dir.resolve("data/MailData/Test/inbox").toFile().listFiles((d, n) -> n.endsWith(".POP"));
        // The message retrieved from the server is kept as exactly one .POP file in the inbox.
        assertEquals(1, files.length);
    }

    /**
     * Job 21 on the first start: servers added, tested, reordered and removed, and a persona made,
     * in the Settings dialog; its OK stores them in the account, and a composed message is sent
     * from that persona. Settings opened again lists the servers and saves a new order.
     */
    @Test
    void settingsOnFirstStart() throws Exception {
        // This job also needs an IMAP server, so the servers are started again with one.
        mail.stop();
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        mail.start();
        mail.setUser("alice@example.test", "alice", "secret");
        String data = dir.resolve("data").toString();
        // The job name carries the ports as settings:<SMTP>:<POP3>:<IMAP>, for the servers the
        // user adds in the dialog.
        Map<String, String> seen = run("settings:" + mail.getSmtp().getPort() + ":" + mail.getPop3().getPort()
                + ":" + mail.getImap().getPort(), "-d", data);
        assertEquals("Connection OK", seen.get("test"));
        AccountSettings profile = AccountSettings.getInstance(new File(data, "MailData/Test/Account.Settings"));
        ServerStorage storage = new ServerStorage(profile);
        // POP3 was moved up in the first Settings dialog and down again in the second.
        assertEquals(List.of("Inbound1", "Inbound2"), storage.getInboundServers());
        // The POP3 server keeps its type, port and password under Inbound2.
        assertEquals("POP3", storage.loadServer("Inbound2").get(DriverState.TYPE));
        assertEquals(String.valueOf(mail.getPop3().getPort()), storage.loadServer("Inbound2").get("Port"));
        assertEquals("secret", storage.loadServer("Inbound2").get(DriverState.PASSWORD));
        assertEquals("IMAP4", storage.loadServer("Inbound1").get(DriverState.TYPE));
        assertEquals(List.of("Outbound1"), storage.getOutboundServers());
        // "sent" is the count of messages the user's job sent.
        assertEquals("1", seen.get("sent"));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        // The From header quotes the persona's name before the address.
        assertEquals("\"Alice\" <alice@example.test>", got[0].getHeader("From", null));
    }

    @Test
    void sendMail() throws Exception {
        Map<String, String> seen = run("sendmail", "-d", account(), "-a", "Test");
        assertEquals("1", seen.get("sent"));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("Greetings from Alice", got[0].getSubject());
        assertEquals("\"Alice\" <alice@example.test>", got[0].getHeader("From", null));
        // The only recipient is bob, whom the sendmail job addresses.
        assertEquals("bob@example.test", got[0].getAllRecipients()[0].toString());
        assertEquals("Hello Bob, sent by the mailer.", GreenMailUtil.getBody(got[0]).trim());
    }
}
