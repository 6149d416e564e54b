package syrevo.spellchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.dratedor.MailerFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SyreVo spell check as the compose window runs it: the first toolkit builds its index in the
 * data directory from the jar's word list and reports the misspelt words of a text with their
 * suggestions; corrections and learned words carry on from there.
 */
public class SyreVoToolkitTest {

    @TempDir
    File dataDir;

    private String savedDir;

    @BeforeEach
    public void useDataDir() {
        // SystemDirectory is static and shared with other tests, so it is saved here and put back
        // after each test.
        savedDir = MailerFrame.SystemDirectory;
        MailerFrame.SystemDirectory = dataDir.getPath();
    }

    @AfterEach
    public void restoreDataDir() {
        MailerFrame.SystemDirectory = savedDir;
    }

    @Test
    public void findsMisspeltWordsWithSuggestions() throws Exception {
        SyreVoToolkit tk = new SyreVoToolkit();
        assertTrue(tk.isToolkitReady());
        // The first toolkit builds its index file in the data directory when it is constructed.
        assertTrue(new File(dataDir, "SNDSPELL.JDX").exists());

        // Words in capitals and words with digits are passed over.
        tk.initRawCheck("I recieve NASA mail from two servers, don't worry. Thanks for teh mp3s.");
        SyreVoErrorInfo err = tk.rawCheck();
        assertEquals("recieve", err.getWord());
        // The position is a character offset: "I " is 2 characters, so "recieve" starts at 2.
        assertEquals(2, err.getPosition());
        assertTrue(Arrays.asList(err.getSuggestions()).contains("receive"));
        err = tk.rawCheck();
        assertEquals("teh", err.getWord());
        assertTrue(Arrays.asList(err.getSuggestions()).contains("the"));
        // Null marks the end of the text; NASA and mp3s were never reported.
        assertNull(tk.rawCheck());
    }

    @Test
    public void replacementsAndLearnedWordsCarryOn() throws Exception {
        SyreVoToolkit tk = new SyreVoToolkit();
        tk.initRawCheck("I recieve the zorglub mail.");
        assertEquals("recieve", tk.rawCheck().getWord());
        // A shorter replacement moves the words after it; checking goes on at the right place.
        tk.replaceSingle("recieve", "got");
        SyreVoErrorInfo err = tk.rawCheck();
        assertEquals("zorglub", err.getWord());
        assertEquals(10, err.getPosition());
        assertEquals("I got the zorglub mail.", tk.getTextInfo().getTextString());

        tk.addLearned("zorglub");
        // A new toolkit still knows the learned word, and accepts it capitalised as well.
        SyreVoToolkit next = new SyreVoToolkit();
        next.initRawCheck("Zorglub and zorglub");
        assertNull(next.rawCheck());
    }

    @Test
    public void anUnreadableIndexIsBuiltAgain() throws Exception {
        // An index file left empty, e.g. by a crash, has no header to read.
        assertTrue(new File(dataDir, "SNDSPELL.JDX").createNewFile());
        SyreVoToolkit tk = new SyreVoToolkit();
        tk.initRawCheck("pictures arrived");
        // Null means both words were found, so the index was built again from the word list.
        assertNull(tk.rawCheck());
    }

    @Test
    public void soundexCodesFitTheIndex() {
        // The index has 26 letter slots and 7 digit slots per level.
        assertEquals("T522", j_util.soundex("Tymczak"));
        assertEquals("A261", j_util.soundex("ashcraft"));
        assertEquals("D530", j_util.soundex("DON'T"));
        // A text with no letters gives an empty code.
        assertEquals("", j_util.soundex("1234"));
        // Words that differ only in case score exactly 1.0.
        assertEquals(1.0, j_util.eqscore("Receive", "RECEIVE"));
        // A transposed pair of letters still scores at least 0.6.
        assertTrue(j_util.eqscore("the", "TEH") >= 0.6);
    }
}
