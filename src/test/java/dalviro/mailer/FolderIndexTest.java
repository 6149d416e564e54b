package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.dratedor.mail.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index of a folder (PopFiles.Inx) kept by FolderIndex against real message files.
 */
public class FolderIndexTest {

    @TempDir
    File account;

    /** Writes a message file as OutboxMessage does (headers, empty line, body), oldest first. */
    private File pop(File dir, String name, String subject, long age) throws IOException {
        // The age is given in minutes and becomes the file's modification time, which sets the
        // arrival order when there is no index.
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "From: Ann <ann@example.org>\nTo: bob@example.org\n"
                + "Subject: " + subject + "\nDate: Mon, 1 Jan 2024 10:00:00 +0000\n\nBody of " + subject + "\n");
        f.setLastModified(System.currentTimeMillis() - age * 60000L);
        return f;
    }

    private String[] subjects(FolderItem folder) {
        FolderIndex index = folder.getFolderIndex();
        String[] s = new String[index.getMessageCount()];
        for (int i = 0; i < s.length; i++)
            s[i] = index.getIndexItem(i).subject;
        return s;
    }

    @Test
    void arrivalOrderAppendAndContiguousDeletes() throws IOException {
        File inbox = new File(account, jstreet.INBOX);
        inbox.mkdir();
        // The files are written out of name order, so the oldest-first result comes from the
        // modification times and not from the names.
        pop(inbox, "B0000002.POP", "second", 20);
        pop(inbox, "B0000001.POP", "first", 30);
        pop(inbox, "B0000003.POP", "third", 10);

        // Without an index the entries come from the message files, oldest first
        FolderItem folder = new FolderItem(null, account.getPath(), jstreet.INBOX);
        assertTrue(folder.isInbox());
        assertEquals(3, folder.countMessages());
        assertArrayEquals(new String[] { "first", "second", "third" }, subjects(folder));
        Message first = folder.getFolderIndex().getIndexItem(0);
        assertEquals("Ann <ann@example.org>", first.from);
        assertEquals(2024, first.getDate().toCalendar().get(java.util.Calendar.YEAR));
        File indexFile = new File(inbox, jstreet.INDEXFILE);
        assertTrue(indexFile.exists());

        // A new arrival is appended to the index file without rewriting what is there
        byte[] before = Files.readAllBytes(indexFile.toPath());
        // Constructing a Message from the new file's headers adds it to the folder's index.
        File f4 = pop(inbox, "B0000004.POP", "fourth", 0);
        Message fourth = new Message(folder, new Headers(f4));
        byte[] after = Files.readAllBytes(indexFile.toPath());
        assertTrue(after.length > before.length);
        // The old bytes must remain an unchanged prefix of the file, which shows an append rather
        // than a rewrite.
        assertArrayEquals(before, Arrays.copyOf(after, before.length));
        // The appended message takes the next position, 3, after the three existing entries.
        assertEquals(3, folder.getFolderIndex().getItemIndex(fourth));
        assertSame(fourth, folder.getFolderIndex().getIndexItem(f4));

        // Flag changes are saved: opened, colour code
        first.setOpened(true);
        // Four messages with only the first one opened leave three unread.
        fourth.setColorCode(4);
        folder.updateMessage(fourth);
        assertEquals(3, folder.countTotalUnread());

        // Trash maintenance deletes from the top position down to keep the newest two
        FolderIndex index = folder.getFolderIndex();
        // 4 messages - 2 kept = 2, so positions 1 and then 0 are deleted. Going downward means a
        // deletion never shifts a position that is still to be visited.
        int top = index.getMessageCount() - 2;
        for (int i = top - 1; i >= 0; i--)
            index.getIndexItem(i).delete();
        assertArrayEquals(new String[] { "third", "fourth" }, subjects(folder));
        assertFalse(first.getFile().exists());
        assertNull(index.getIndexItem(first.getFile()));

        // A fresh read of the file gives the same entries, order and flags
        FolderItem again = new FolderItem(null, account.getPath(), jstreet.INBOX);
        assertArrayEquals(new String[] { "third", "fourth" }, subjects(again));
        // The colour code set earlier survives a fresh read of the index file.
        assertEquals(4, again.getFolderIndex().getIndexItem(1).getColorCode());
        assertEquals(1, again.getFolderIndex().getItemIndex(fourth));
    }

    @Test
    void reindexAndDamagedIndexRebuildFromMessageFiles() throws IOException {
        File work = new File(account, "work");
        work.mkdir();
        pop(work, "C0000001.POP", "kept", 30);
        File gone = pop(work, "C0000002.POP", "gone", 20);
        FolderItem folder = new FolderItem(null, account.getPath(), "work");
        assertFalse(folder.isSpecial());
        // The opened flag is set before the reindex so the test can check that the reindex keeps
        // it.
        folder.getFolderIndex().getIndexItem(0).setOpened(true);

        // Files added and removed behind the index's back are picked up by Reindex, and the
        // entries still there keep their state
        gone.delete();
        // A file that arrives after the index is built is only seen through reindex().
        pop(work, "C0000003.POP", "new", 10);
        folder.getFolderIndex().reindex();
        assertArrayEquals(new String[] { "kept", "new" }, subjects(folder));
        assertTrue(folder.getFolderIndex().getIndexItem(0).isOpened());
        // Only "new" is unread, because "kept" was opened before the reindex.
        assertEquals(1, folder.countTotalUnread());

        // An index cut short (a crash while appending) is rebuilt from the files
        File indexFile = new File(work, jstreet.INDEXFILE);
        byte[] b = Files.readAllBytes(indexFile.toPath());
        // Dropping the last 3 bytes leaves a truncated final entry.
        Files.write(indexFile.toPath(), Arrays.copyOf(b, b.length - 3));
        FolderItem reread = new FolderItem(null, account.getPath(), "work");
        assertArrayEquals(new String[] { "kept", "new" }, subjects(reread));

        // So is a file that is no index at all
        Files.writeString(indexFile.toPath(), "not an index");
        // A fresh FolderItem reads the damaged index and falls back to the two message files.
        reread = new FolderItem(null, account.getPath(), "work");
        assertEquals(2, reread.countMessages());
    }
}
