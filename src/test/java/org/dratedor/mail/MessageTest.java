package org.dratedor.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalviro.mailer.FolderEvent;
import dalviro.mailer.FolderItem;
import dalviro.mailer.jstreet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copying and moving a stored message between folders, as the copy/move to folder and copy/move
 * to account commands do.
 */
public class MessageTest {

    @TempDir
    File account;

    @Test
    void copyAndMoveBetweenFolders() throws Exception {
        File inboxDir = new File(account, jstreet.INBOX);
        File workDir = new File(account, "work");
        inboxDir.mkdir();
        workDir.mkdir();
        Files.writeString(new File(inboxDir, "D0000001.POP").toPath(),
                "From: a@example.org\nSubject: Re: Fwd: plans\nX-Attachments: /tmp/x.txt\n"
                + "Date: 12/18/2026 12:30am\n\nbody\n");
        FolderItem inbox = new FolderItem(null, account.getPath(), jstreet.INBOX);
        FolderItem work = new FolderItem(null, account.getPath(), "work");
        List<String> events = new ArrayList<String>();
        inbox.addFolderListener(e -> events.add("inbox " + e.getAction()));
        work.addFolderListener(e -> events.add("work " + e.getAction()));
        inbox.setActive(true);
        work.setActive(true);

        Message msg = inbox.getFolderIndex().getIndexItem(0);
        assertEquals("plans", msg.getStrippedSubject());
        assertTrue(msg.hasAttach());
        // a US date at half past twelve in the morning
        assertEquals(0, msg.getDate().toCalendar().get(java.util.Calendar.HOUR_OF_DAY));
        msg.setColorCode(2);
        inbox.updateMessage(msg);

        // A copy is a new file in the target folder with the same entry data
        Message copy = msg.copy(work);
        assertEquals(workDir, copy.getFile().getParentFile());
        assertTrue(copy.getFile().exists() && msg.getFile().exists());
        assertNotEquals(msg, copy);
        assertEquals(2, copy.getColorCode());
        assertEquals(1, work.countMessages());

        // A move takes the file and the entry out of the source folder
        File old = msg.getFile();
        msg.move(work);
        assertFalse(old.exists());
        assertTrue(msg.getFile().exists());
        assertEquals(work, msg.getFolder());
        assertEquals(0, inbox.countMessages());
        assertEquals(1, work.getFolderIndex().getItemIndex(msg));

        // The lists showing the folders hear of it: removed before it leaves, added after
        assertEquals(List.of("inbox " + FolderEvent.UPDATED, "work " + FolderEvent.ADDED,
                "inbox " + FolderEvent.REMOVED, "work " + FolderEvent.ADDED), events);

        // Deleting removes file and entry
        copy.delete();
        assertFalse(copy.getFile().exists());
        assertEquals(1, new FolderItem(null, account.getPath(), "work").countMessages());
    }
}
