/*
 * Runs the Sentry spelling dialog and the lexicon editor against lexicon files installed into a
 * temporary data directory. Before each test, MailerFrame.SystemDirectory points at that directory
 * and the five default lexicons are placed there. After each test, the old directory is restored.
 * The dialog test drives the modal SpellingDialog from a second thread and presses its buttons on
 * the AWT event thread, then checks the edited text and the user lexicon on disk. The editor test
 * adds and deletes words through EditLexicon and rereads the file after each step, so every edit
 * must reach the file at once. Both tests need a display and are skipped when headless.
 */
package org.dratedor.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.wintertree.SpellingDialog;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.PropSpellingSession;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The external (Sentry) spell check and the lexicon editor, on the default lexicons that the
 * spell-file settings page installs into the data directory.
 */
public class SpellSentryLexiconTest {

    /**
     * The main, correction, accent and user lexicons the spell settings expect; every test reads
     * them from the temporary directory.
     */
    private static final String[] LEXICONS = {"ssceam.tlx", "ssceam2.clx", "accent.tlx", "correct.tlx", "userdic.tlx"};

    @TempDir
    File sysDir;

    private String savedDir;
    private Frame frame;

    @BeforeEach
    public void installLexicons() {
        // Frames and dialogs cannot be made without a display, so in headless runs the test is
        // skipped instead of failing.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // SystemDirectory is static and shared, so the old value is kept here and put back in
        // restore.
        savedDir = MailerFrame.SystemDirectory;
        MailerFrame.SystemDirectory = sysDir.getPath();
        for (String name : LEXICONS) {
            InstallValidation.instantiateJarSystemFile(name);
        }
        frame = new Frame();
        // The settings dialogs take their fonts from the main window.
        frame.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
    }

    @AfterEach
    public void restore() {
        MailerFrame.SystemDirectory = savedDir;
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void sentryChecksTheMessageText() throws Exception {
        // The properties SpellCheckerSettings.getSpellingSession hands over for the defaults.
        Properties props = new Properties();
        // The session is built from file paths in the temporary directory, so it uses the freshly
        // installed lexicons and not any real user data.
        props.put("MainLexicon1", path("ssceam.tlx"));
        props.put("MainLexicon2", path("ssceam2.clx"));
        props.put("UserLexicon1", path("userdic.tlx"));
        props.put("UserLexicon2", path("correct.tlx"));
        props.put("UserLexicon3", path("accent.tlx"));
        props.put("STRIP_POSSESSIVES_OPT", "true");
        props.put("CASE_SENSITIVE_OPT", "true");
        props.put("REPORT_DOUBLED_WORD_OPT", "true");
        props.put("SPLIT_HYPHENATED_WORDS_OPT", "true");
        PropSpellingSession ssce = SpellingDialog.getSpellingSession(props);

        // The second line starts with the quote marker and the third with the reply prefix given
        // to the dialog, so neither "qoted" nor "zz" is reported.
        TextArea text = new TextArea("Hello wrold, teh end of Anna's email.\n> qoted line\n** Reply to zz\nCafé");
        frame.add(text);
        SpellingDialog dialog = new SpellingDialog(frame, ssce, text, ">", "** Reply to", ssce.comparator,
                ssce.userLexicons);
        // setVisible(true) on a modal dialog blocks until it closes, so it runs on its own thread
        // while this thread presses the buttons.
        Thread check = new Thread(() -> dialog.setVisible(true));
        check.start();
        // Waits up to 100 times 50 ms, five seconds in all, for the dialog to appear.
        for (int i = 0; i < 100 && !dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
        // "teh" is changed by the correction lexicon without asking; "wrold" is reported first.
        assertEquals("wrold", selected(text));
        // Change writes the change-to field, which the dialog fills with the first suggestion, so
        // "wrold" becomes "world" in the text.
        press(dialog, "Change");
        // "Anna's" is reported next; Add puts "Anna" into the first user lexicon.
        assertEquals("Anna's", selected(text));
        press(dialog, "Add");
        // After Add, no word needs the user, so the dialog closes itself and the check thread
        // ends.
        check.join(5000);

        assertFalse(dialog.isShowing());
        assertFalse(dialog.userCanceled());
        // The result is not perfect because words were reported and changed, even though the user
        // did not cancel.
        assertFalse(dialog.spellingPerfect());
        assertEquals("Hello world, the end of Anna's email.\n> qoted line\n** Reply to zz\nCafé", text.getText());
        FileTextLexicon user = new FileTextLexicon(path("userdic.tlx"));
        // Add strips the possessive before storing, so the new entry is "Anna" with the 'i'
        // action.
        assertEquals('i', user.findWord("Anna", true, new StringBuffer()));
    }

    @Test
    public void lexiconEditorAddsAndDeletesWords() throws Exception {
        FileTextLexicon lexicon = new FileTextLexicon(path("userdic.tlx"));
        EditLexiconDialog dialog = new EditLexiconDialog(frame, lexicon);
        EditLexicon editor = find(dialog, EditLexicon.class).get(0);
        List<TextField> fields = field(editor);

        // An empty second field stores the word with no replacement; the possessive is dropped, so
        // the lexicon holds "Dratedor".
        fields.get(0).setText("Dratedor's");
        fields.get(1).setText("");
        editor.actionAddWord();
        fields.get(0).setText("wrold");
        fields.get(1).setText("world");
        editor.actionAddWord();
        StringBuffer other = new StringBuffer();
        // A new FileTextLexicon reads the file again, which proves each edit was written to disk
        // and not only kept in memory.
        FileTextLexicon reread = new FileTextLexicon(path("userdic.tlx"));
        assertEquals('i', reread.findWord("Dratedor", true, other));
        assertEquals('i', reread.findWord("wrold", true, other));
        assertEquals("world", other.toString());
        // The installed user lexicon starts empty, so two additions give a size of 2.
        assertEquals(2, reread.size());

        fields.get(0).setText("Dratedor");
        editor.actionDelWord();
        reread = new FileTextLexicon(path("userdic.tlx"));
        // findWord returns 0 once the word is gone, and the size drops back to 1.
        assertEquals(0, reread.findWord("Dratedor", true, other));
        assertEquals(1, reread.size());
        dialog.dispose();
    }

    private String path(String name) {
        return new File(sysDir, name).getPath();
    }

    private static String selected(TextArea text) throws Exception {
        String[] s = new String[1];
        // The selection is read on the event thread, so it reflects all updates the dialog has
        // made up to this point.
        EventQueue.invokeAndWait(() -> s[0] = text.getSelectedText());
        return s[0];
    }

    private static void press(Container dialog, String label) throws Exception {
        for (Button b : find(dialog, Button.class)) {
            if (b.getLabel().equals(label)) {
                // invokeAndWait returns only after the button's handler has run, so the next
                // selected call sees the word that follows.
                EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static List<TextField> field(Container c) {
        return find(c, TextField.class);
    }

    /**
     * Walks the container depth-first: each component is checked before its children, in the order
     * getComponents gives.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                found.add(type.cast(x));
            }
            if (x instanceof Container) {
                found.addAll(find((Container) x, type));
            }
        }
        return found;
    }
}
