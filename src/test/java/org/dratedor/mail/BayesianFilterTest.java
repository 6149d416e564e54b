/*
 * Covers BayesianFilter in three ways. The first test trains it on bad and good message files,
 * stores the corpus, reloads it and scores new messages. The second runs the class's main method
 * in a separate JVM on folders. The third marks a folder's messages bad through the main window,
 * with a proxy NoteList supplying the selection. write and trainingSet put the message files into
 * the JUnit temporary directory, encoded as ISO-8859-1.
 */
package org.dratedor.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalviro.mailer.CharacterSets;
import dalviro.mailer.FolderIndex;
import dalviro.mailer.FolderItem;
import dalviro.mailer.FolderList;
import dalviro.mailer.NoteList;
import dalviro.mailer.jstreet;

import java.awt.Font;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.dratedor.MailerFrame;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Training the Bayesian corpus with bad and good messages, storing it, and scoring new messages:
 * in the program and with the command-line trainer; marking the selected messages of a folder
 * (this one needs a display: run under Xvfb).
 */
public class BayesianFilterTest {
    @TempDir
    Path dir;

    /**
     * Writes a minimal message, From and Subject headers, a blank line, then the body, and creates
     * parent folders, so names like "bad/..." land in subfolders.
     */
    private File write(String name, String subject, String body) throws Exception {
        File f = dir.resolve(name).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("From: someone@example.com\nSubject: " + subject + "\n\n" + body + "\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private void trainingSet() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The bad and good bodies share no words, so each word is seen in one corpus only,
            // which gives the bound probabilities checked below.
            write("bad/SPAM000" + i + ".POP", "Offer " + i, "casino casino lottery jackpot winnings");
            write("good/HAM0000" + i + ".POP", "Minutes " + i, "meeting agenda project schedule");
        }
    }

    @Test
    void trainedCorpusScoresNewMessages() throws Exception {
        trainingSet();
        File corpus = dir.resolve("BAYESIAN.DAT").toFile();
        BayesianFilter bf = new BayesianFilter(corpus, BayesianFilter.DECODED_MESSAGES,
                BayesianFilter.NOT_CASE_SENSITIVE, 2, 28);
        for (int i = 0; i < 3; i++) {
            assertTrue(bf.processBadFile(dir.resolve("bad/SPAM000" + i + ".POP").toFile()));
            assertTrue(bf.processGoodFile(dir.resolve("good/HAM0000" + i + ".POP").toFile()));
        }
        // Stores into the same file the constructor was given, which the reload below reads back.
        bf.store(corpus);

        BayesianFilter loaded = new BayesianFilter();
        assertTrue(loaded.load(corpus) > 0);
        assertEquals(3, loaded.getBadMessageCount());
        assertEquals(3, loaded.getGoodMessageCount());
        // casino appears only in bad messages and gets 0.99; agenda appears only in good ones and
        // gets 0.01, found even when asked for in capitals because the corpus is not case
        // sensitive.
        assertEquals(0.99d, loaded.getProbability("casino"), 1e-9);
        assertEquals(0.01d, loaded.getProbability("AGENDA"), 1e-9);
        // A token the corpus never saw gives no probability.
        assertEquals(0.0d, loaded.getProbability("unseen"), 1e-9);

        assertTrue(loaded.isEmailSpam(write("NEW00001.POP", "Hello", "Win the casino jackpot")));
        assertFalse(loaded.isEmailSpam(write("NEW00002.POP", "Hello", "The project meeting agenda")));

        // Moving a message from the good corpus to the bad shifts the counts both ways.
        assertTrue(loaded.convertGoodFileToBad(dir.resolve("good/HAM00000.POP").toFile()));
        // The converted message counts once more as bad (3 + 1) and once less as good (3 - 1).
        assertEquals(4, loaded.getBadMessageCount());
        assertEquals(2, loaded.getGoodMessageCount());

        // Unmarking the bad messages takes their tokens out of the corpus too.
        for (int i = 0; i < 3; i++)
            assertTrue(bf.removeBadFile(dir.resolve("bad/SPAM000" + i + ".POP").toFile()));
        // This checks bf, the training instance, not loaded; with all three bad files removed,
        // casino has no occurrences left.
        assertEquals(0.0d, bf.getProbability("casino"), 1e-9);
    }

    @Test
    void commandLineTrainerBuildsAndUsesTheCorpus() throws Exception {
        trainingSet();
        File spam = write("NEW00001.POP", "Hello", "Win the casino jackpot");
        // The trainer runs with the temporary directory as its working directory, so the folder
        // names are relative to it and BAYESIAN.DAT is written there.
        run("b", "bad", ".pop");
        run("g", "good", ".pop");
        assertTrue(dir.resolve("BAYESIAN.DAT").toFile().isFile());
        // "?" scores the named file, and the output must say it is spam.
        String out = run("?", spam.getName());
        assertTrue(out.contains("Spam!"), out);
    }

    @Test
    void markingManyMessagesBadSavesTheirFlagsAndTheCorpus() throws Exception {
        MailerFrame.SystemDirectory = dir.toString();
        File account = dir.resolve("MailData/test").toFile();
        // 25 messages, so the selection exceeds the 20 at which bayesianBad hands the work to its
        // own thread.
        for (int i = 0; i < 25; i++) {
            write("MailData/test/inbox/SPAM00" + (10 + i) + ".POP", "Offer " + i, "casino lottery jackpot");
        }
        Constructor<jstreet> c = jstreet.class.getDeclaredConstructor(CommandLineArgs.class);
        c.setAccessible(true);
        // The constructor is private, so reflection opens it.
        jstreet frame = c.newInstance(new CommandLineArgs(new String[0]));
        try {
            CharacterSets.getInstance();
            AccountSettings.getInstance(account.getPath());
            FolderList list = new FolderList(frame, account.getPath());
            list.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
            MailerFrame.folderlist = list;
            list.load();
            // load finishes asynchronously; this polls up to 500 times at 10 ms, about 5 seconds.
            for (int i = 0; i < 500 && !list.isLoaded(); i++)
                Thread.sleep(10);
            FolderIndex inbox = list.getCurrent().getFolderIndex();
            Message[] all = new Message[inbox.getMessageCount()];
            for (int i = 0; i < all.length; i++)
                all[i] = inbox.getIndexItem(i);
            // The proxy answers getSelectedItems with every inbox message and returns null for any
            // other NoteList call.
            frame.notelist = (NoteList) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { NoteList.class }, (proxy, method, args) ->
                            method.getName().equals("getSelectedItems") ? all : null);
            File corpus = dir.resolve("BAYESIAN.DAT").toFile();
            frame.bayesian = new BayesianFilter(corpus, BayesianFilter.DECODED_MESSAGES,
                    BayesianFilter.NOT_CASE_SENSITIVE, 2, 28);

            // Message > Bayesian > Bad: 20 or more messages are handled on a thread of their own.
            frame.bayesianBad();
            // Reading the index rewrites it, so it is read only once that thread has finished.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The worker is found by name and joined for up to 30 seconds; if it has already
                // ended it is not in the set and nothing waits.
                if (t.getName().equals("BayesianFilter.markAsBad thread"))
                    t.join(30000);
            }
            // A new FolderItem reads the index from disk, so the flags checked below must have
            // been saved.
            FolderIndex saved = new FolderItem(null, account.getPath(), jstreet.INBOX).getFolderIndex();
            assertEquals(25, saved.getMessageCount());
            for (int i = 0; i < 25; i++)
                assertTrue(saved.getIndexItem(i).isBadCorpus(), saved.getIndexItem(i).getPopName());
            BayesianFilter stored = new BayesianFilter();
            assertTrue(stored.load(corpus) > 0);
            assertEquals(25, stored.getBadMessageCount());
        } finally {
            // Clears the static folder list so later tests do not find this one.
            MailerFrame.folderlist = null;
            frame.dispose();
        }
    }

    /** Runs the trainer in the test directory and returns its output. */
    private String run(String... args) throws Exception {
        // Four fixed parts, the java launcher, -cp, the class path and the class name, with the
        // trainer's own arguments after them.
        String[] cmd = new String[args.length + 4];
        // Uses the running JVM's java binary and class path, so the child sees the same classes.
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = BayesianFilter.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit code fails the test and shows the trainer's output.
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
