package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextArea;
import java.io.File;
import java.nio.file.Files;

import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;
import org.dratedor.gui.Compose;
import org.dratedor.gui.ICompose;
import org.dratedor.mail.Message;
import org.dratedor.server.DriverState;
import org.dratedor.server.ServerStorage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.dratedor.util.MailTo;
import org.dratedor.util.SpellCheckerSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The composer and its compose windows as the main window opens them, on an account whose persona
 * is Alice and whose outbound server is a local GreenMail SMTP server (needs a display: CI runs the
 * tests under Xvfb).
 */
public class ComposerTest {

	@TempDir
	File system;

	private GreenMail mail;
	private File account;
	private AccountSettings profile;
	private jstreet frame;

	@BeforeEach
	void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP }));
		mail.start();

		// as the launcher and startDratedor do
		JarURLStreamHandlerFactory.init();
		CharacterSets.getInstance();
		frame = new jstreet(new CommandLineArgs(new String[] { "-d", system.getPath(), "-a", "test" }));
		// the one main window of the program (other tests may have made one before)
		MailerFrame.Jstreet = frame;
		new InstallValidation(frame);
		String dir = frame.getAccountsDirectory() + File.separator + "test";
		account = new File(dir);
		String[] folders = { jstreet.INBOX, jstreet.OUTBOX, jstreet.DRAFTS, jstreet.SENTBOX, jstreet.TRASHBOX };
		for (int i = 0; i < folders.length; i++) {
			new File(account, folders[i]).mkdirs();
		}
		profile = AccountSettings.getInstance(dir);
		profile.setPersonaList("Alice");
		Persona alice = new Persona(profile, "Alice");
		alice.setDefault(true);
		alice.setFromname("Alice");
		alice.setFromaddr("alice@example.test");
		alice.setReplyPref("{from} wrote:");
		alice.setFileType(Persona.FILE_HERE);
		alice.setFileFolder(new File(account, jstreet.SENTBOX).getPath());
		alice.savePersona();
		ServerStorage storage = new ServerStorage(profile);
		DriverState smtp = new DriverState();
		smtp.setID(storage.createId(false));
		smtp.getHashtable().put(DriverState.TYPE, "SMTP");
		smtp.setHost("127.0.0.1");
		smtp.setPort(mail.getSmtp().getPort());
		storage.saveServer(smtp);
		storage.getOutboundServers().addElement(smtp.getID());
		storage.save();

		frame.init();
		frame.load();
		for (int i = 0; i < 500 && !MailerFrame.folderlist.isLoaded(); i++) {
			Thread.sleep(10);
		}
	}

	@AfterEach
	void tearDown() {
		MailerFrame.folderlist = null;
		MailerFrame.Jstreet = null;
		// the send queue serves this window only
		OutgoingMessages.switchAccount();
		if (mail != null) {
			mail.stop();
		}
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			frames[i].dispose();
		}
	}

	/** The open compose window that the last command opened. */
	private static Compose openWindow() throws Exception {
		for (int t = 0; t < 500; t++) {
			Frame[] frames = Frame.getFrames();
			for (int i = frames.length - 1; i >= 0; i--) {
				if (frames[i] instanceof Compose && frames[i].isShowing() && !((Compose) frames[i]).isDone()) {
					// the fonts and layout the window queued on the event thread
					EventQueue.invokeAndWait(() -> { });
					return (Compose) frames[i];
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no compose window");
	}

	private Message outboxMessage() {
		FolderItem outbox = MailerFrame.folderlist.getOutbasketFolder();
		assertEquals(1, outbox.countMessages());
		return outbox.getFolderIndex().getIndexItem(0);
	}

	private Message inboxMessage(String text) throws Exception {
		Files.writeString(new File(account, "inbox/A0000001.POP").toPath(), text);
		MailerFrame.folderlist.reindex(MailerFrame.folderlist.getInbasketFolder());
		return MailerFrame.folderlist.getInbasketFolder().getFolderIndex().getIndexItem(0);
	}

	@Test
	void composeAndSendNowReachesTheSmtpServer() throws Exception {
		frame.composeNote();
		Compose compose = openWindow();
		compose.getToField().setText("Bob <bob@example.test>");
		compose.setCcText("carol@example.test");
		compose.setSubject("Lunch");
		compose.setText("Noon at the usual place?", false);
		compose.sendMessageNow();

		assertTrue(compose.isDone());
		for (int i = 0; i < 1000 && mail.getReceivedMessages().length < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, mail.getReceivedMessages().length);
		MimeMessage got = mail.getReceivedMessages()[0];
		assertEquals("Lunch", got.getSubject());
		assertEquals("\"Alice\" <alice@example.test>", got.getHeader("From", null));
		assertEquals("\"Bob\" <bob@example.test>", got.getHeader("To", null));
		assertEquals("carol@example.test", got.getHeader("Cc", null));
		assertEquals("Noon at the usual place?", ((String) got.getContent()).trim());
		// filed in the persona's sent folder once sent
		for (int i = 0; i < 500 && MailerFrame.folderlist.getOutbasketFolder().countMessages() > 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, new File(account, jstreet.SENTBOX).list((d, n) -> n.endsWith(".POP")).length);
	}

	@Test
	void aTextAttachmentArrivesWithItsBytes() throws Exception {
		profile.setAskAttachMode(false);
		profile.setTextAttachment(true);
		File notes = new File(system, "notes.txt");
		Files.write(notes.toPath(), new byte[] { 'c', 'a', 'f', (byte) 0xe9 });
		frame.composeNote();
		Compose compose = openWindow();
		compose.getToField().setText("bob@example.test");
		compose.setSubject("Notes");
		compose.setText("Attached.", false);
		compose.addAttachment(notes.getPath(), false);
		compose.sendMessageNow();
		for (int i = 0; i < 1000 && mail.getReceivedMessages().length < 1; i++) {
			Thread.sleep(10);
		}
		MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
		assertArrayEquals(Files.readAllBytes(notes.toPath()), parts.getBodyPart(1).getInputStream().readAllBytes());
	}

	@Test
	void mailtoSendLaterWritesTheAddressFieldsSentFolderAndAttachmentToTheOutbox() throws Exception {
		profile.setAskAttachMode(false);
		profile.setTextAttachment(true);
		File notes = new File(system, "notes.txt");
		Files.writeString(notes.toPath(), "plain text\n");

		ICompose compose = frame.getBeethoven().compose(frame, new MailTo(
				"mailto:bob@example.test,Cc:%20erin@example.test?cc=carol@example.test&bcc=dave@example.test"
				+ "&subject=Minutes&body=See%20attached."));
		compose.setEncodedSentText("<none>");
		compose.addAttachment(notes.getPath(), false);
		compose.sendMessageLater();

		assertTrue(compose.isDone());
		Headers h = new Headers(outboxMessage().getFile());
		assertEquals("bob@example.test", h.getTo());
		assertEquals("erin@example.test, carol@example.test", h.getCC());
		assertEquals("dave@example.test", h.getBCC());
		assertEquals("Minutes", h.getSubject());
		assertEquals("Alice", h.getPersona());
		assertEquals("<none>", h.getFileTo());
		assertEquals(notes.getPath() + " <TEXT>", h.getAttachments());
		// the addressees are remembered in the last-15 list
		assertTrue(Files.readString(new File(account, jstreet.LAST15_FILE).toPath()).contains("dave@example.test"));
	}

	@Test
	void replyAndForwardQuoteTheOriginal() throws Exception {
		Message original = inboxMessage("From: Bob <bob@example.test>\nTo: alice@example.test\n"
				+ "Subject: Plan\nMessage-ID: <m1@example.test>\n\nline one\nline two\n");

		frame.actionNote(ICompose.FORWARDMSG, original);
		Compose forward = openWindow();
		assertEquals("Fwd: Plan", forward.getSubject().getText());
		assertTrue(forward.getTextArea().getText().contains("> line one"));
		forward.closeWindow();

		frame.actionNote(ICompose.REPLYMSG, original, MailerFrame.folderlist.getInbasketFolder());
		Compose reply = openWindow();
		assertEquals("\"Bob\" <bob@example.test>", reply.getToField().getText());
		assertEquals("Re: Plan", reply.getSubject().getText());
		// The persona does not quote everything: the original is shown beside the text for quoting.
		assertEquals("Bob <bob@example.test> wrote:\n", reply.getTextArea().getText());
		reply.getTextArea().setCaretPosition(reply.getTextArea().getText().length());
		reply.quoteSelection();
		// with word wrap on, the quoted lines are joined and wrapped again
		assertTrue(reply.getTextArea().getText().contains("wrote:\n\n> line one line two\n"),
				reply.getTextArea().getText());
		reply.sendMessageLater();

		Headers h = new Headers(outboxMessage().getFile());
		assertEquals("<m1@example.test>", h.getInReplyTo());
		assertEquals("<m1@example.test>", h.getReferences());
	}

	@Test
	void draftsAndAutoSaveKeepTheMessage() throws Exception {
		frame.composeNote();
		Compose compose = openWindow();
		compose.getToField().setText("bob@example.test");
		compose.setSubject("Budget");
		compose.setText("First figures", false);
		compose.saveDraft();
		File draft = new File(account, "drafts/Budget." + jstreet.DRAFTEXT);
		assertTrue(draft.exists());
		compose.closeWindow();
		assertTrue(compose.isDone());

		frame.composeNote();
		Compose again = openWindow();
		again.openDraftMessage(new Message(Compose.getDraftFolder(frame), draft.getName()));
		assertEquals("bob@example.test", again.getToField().getText());
		assertEquals("Budget", again.getSubject().getText());
		assertEquals("First figures", again.getTextArea().getText().trim());

		// Shutdown keeps the unsaved window in an auto-save file, which the next compose reopens.
		again.setText("First figures and more", false);
		frame.getBeethoven().shutdown();
		assertEquals(1, profile.getAutoSaveCount());
		assertTrue(new File(account, "drafts/" + jstreet.AUTOSAVEFILE).exists());
		frame.getBeethoven().changeAccount();
		frame.composeNote();
		Compose recovered = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Compose && f.isShowing() && "Budget".equals(((Compose) f).getSubject().getText())) {
				recovered = (Compose) f;
			}
		}
		assertNotNull(recovered);
		assertEquals("First figures and more", recovered.getTextArea().getText().trim());
		recovered.sendMessageLater();
		assertEquals(0, profile.getAutoSaveCount());
		assertFalse(new File(account, "drafts/" + jstreet.AUTOSAVEFILE).exists());
		assertEquals("Budget", new Headers(outboxMessage().getFile()).getSubject());
	}

	/** An external speller: the window is its first argument; "teh" makes the user cancel. */
	public static class Speller {
		public Speller(Compose compose, TextArea text, String quote) {
			if (text.getText().contains("teh")) {
				compose.stopSpellChecking();
			} else {
				compose.spellCheckComplete(0);
			}
		}
	}

	@Test
	void spellCheckBeforeSendStopsACancelledSend() throws Exception {
		SpellCheckerSettings speller = SpellCheckerSettings.getInstance();
		speller.setSyreVoEnabled(false);
		speller.setExternalSpeller(Speller.class.getName());
		speller.setCheckBeforeSend(true);
		speller.setNoPromptBeforeSend(true);

		frame.composeNote();
		Compose compose = openWindow();
		compose.getToField().setText("bob@example.test");
		compose.setSubject("Typo");
		compose.setText("teh end", false);
		compose.sendMessageLater();
		assertFalse(compose.isDone());
		assertEquals(0, MailerFrame.folderlist.getOutbasketFolder().countMessages());

		compose.setText("the end", false);
		compose.sendMessageLater();
		assertTrue(compose.isDone());
		assertEquals("Typo", new Headers(outboxMessage().getFile()).getSubject());
	}
}
