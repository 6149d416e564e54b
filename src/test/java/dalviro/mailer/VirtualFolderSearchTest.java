/*
 * Builds real folder directories and runs virtual folder searches over them. folder() writes plain
 * message files and wraps each in a Message of a FolderItem. search() optimizes a SelectFilters,
 * tests every entry of each given FolderIndex and appends the matches to the index of a new
 * VirtualFolderItem. The first test searches two folders, then searches the result index again.
 * The second drives VFolderLoad's stop and cancel flags and its dialog calls with no owner.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.dialogs.VFolderLoad;
import org.dratedor.mail.Message;
import org.dratedor.virtual.BodyFilter;
import org.dratedor.virtual.HasStickyNoteFilter;
import org.dratedor.virtual.IsFromFilter;
import org.dratedor.virtual.SelectFilters;
import org.dratedor.virtual.VirtualFilter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A virtual folder search as VirtualFolderList.build runs it: the criteria over the indexes of
 * the chosen folders, the matches collected in a virtual folder index, and a second search over
 * those results.
 */
public class VirtualFolderSearchTest {
    /**
     * JUnit makes a fresh directory for each test; here it is the account directory, with one
     * subdirectory per folder.
     */
    @TempDir
    Path account;

    /**
     * Each message becomes a file NAME plus its index with a .POP suffix, holding From, Subject, a
     * blank line and the body; the tests later read these messages back through the folder's
     * index.
     */
    private FolderItem folder(String name, String[][] msgs) throws Exception {
        File dir = account.resolve(name).toFile();
        dir.mkdir();
        FolderItem folder = new FolderItem(null, account.toString(), name);
        for (int i = 0; i < msgs.length; i++) {
            File f = new File(dir, name.toUpperCase() + i + ".POP");
            Files.write(f.toPath(), ("From: " + msgs[i][0] + "\nSubject: " + msgs[i][1] + "\n\n" + msgs[i][2] + "\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            new Message(folder, new Headers(f));
        }
        return folder;
    }

    /** The matches of the folders' messages, appended to a new virtual folder index. */
    private static FolderItem search(SelectFilters sf, FolderIndex[] indexes, File systemDir) {
        sf.optimize();
        // Each call makes its own virtual folder under the system directory, which is why the
        // refine search gets a path distinct from the first.
        FolderItem vfolder = new VirtualFolderItem(null, systemDir);
        FolderIndex result = vfolder.getFolderIndex();
        for (FolderIndex index : indexes) {
            // loadIndex(false) is called again on every pass, and its return value is taken as the
            // entry count.
            for (int i = 0; i < index.loadIndex(false); i++) {
                if (sf.matches(index.getIndexItem(i))) {
                    // The source index item is appended rather than the message file being copied,
                    // so results keep pointing at their own folder.
                    result.appendToIndexFile(index.getIndexItem(i));
                }
            }
        }
        return vfolder;
    }

    @Test
    void searchCollectsMatchesFromSeveralFoldersAndRefinesThem() throws Exception {
        FolderItem inbox = folder("inbox", new String[][] {
            { "Alice <alice@example.com>", "Lunch", "Pizza on Friday" },
            { "Bob <bob@example.com>", "Build", "The pizza build broke" },
            { "alice@example.com", "Plans", "Holiday pictures" } });
        FolderItem work = folder("work", new String[][] {
            { "ALICE <alice@work.test>", "Review", "Pizza review notes" } });
        // Only the inbox Lunch message gets a note, so the refine search by sticky note should
        // keep just that one.
        inbox.getFolderIndex().getIndexItem(0).notes = "call back";
        File systemDir = account.resolve("system").toFile();
        systemDir.mkdir();

        // The work message's sender is "ALICE", and it is expected among the matches, so this
        // filter must match regardless of case.
        IsFromFilter from = new IsFromFilter(new String[] { "alice" });
        BodyFilter body = new BodyFilter();
        // Bob's message mentions pizza but is not from alice, and alice's Plans message has no
        // pizza, so the expected count of two means a message must pass both filters.
        body.setMatchList(new String[] { " PIZZA ", "" });
        FolderItem results = search(new SelectFilters(new VirtualFilter[] { body, from }),
                new FolderIndex[] { inbox.getFolderIndex(), work.getFolderIndex() }, systemDir);

        FolderIndex found = results.getFolderIndex();
        assertEquals(2, found.getMessageCount());
        assertEquals("Lunch", found.getIndexItem(0).subject);
        // The matches stay in their own folders; the index only points at them.
        assertEquals(inbox, found.getIndexItem(0).getFolder());
        assertEquals(work.getPath(), found.getIndexItem(1).getFolder().getPath());
        // The work match still exists as a file in its own folder, and no copy of it appears in
        // the virtual folder's directory.
        assertTrue(found.getIndexItem(1).getFile().isFile());
        assertFalse(new File(results.getPath(), "WORK0.POP").exists());

        // Searching again within the results, while they are still open, gives a second index.
        FolderItem refined = search(new SelectFilters(new VirtualFilter[] { new HasStickyNoteFilter() }),
                new FolderIndex[] { found }, systemDir);
        assertNotEquals(results.getPath(), refined.getPath());
        assertEquals(1, refined.getFolderIndex().getMessageCount());
        assertEquals("Lunch", refined.getFolderIndex().getIndexItem(0).subject);
        // Searching the first result index leaves its two entries in place.
        assertEquals(2, found.getMessageCount());
    }

    @Test
    void loadThreadStopsOrCancels() {
        // With the constructor flag false, setStop still makes getStop true and leaves cancel
        // false, even when its argument is false.
        VFolderLoad stopped = new VFolderLoad(null, false);
        stopped.setStop(false);
        assertTrue(stopped.getStop());
        assertFalse(stopped.getCancel());

        // With the flag true, stop starts false, and setStop(true) turns on both stop and cancel.
        VFolderLoad cancelled = new VFolderLoad(null, true);
        assertFalse(cancelled.getStop());
        cancelled.setStop(true);
        assertTrue(cancelled.getStop() && cancelled.getCancel());
        // A build that ended before its dialog was asked for leaves no dialog open.
        cancelled.closeDialog();
        // showDialog after closeDialog, and setMatched after both, must run without error when
        // there is no owner.
        cancelled.showDialog();
        cancelled.setMatched(1);
    }
}
