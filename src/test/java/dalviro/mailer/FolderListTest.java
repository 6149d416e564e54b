package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.ScrollPane;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dratedor.MailerFrame;
import org.dratedor.gui.INode;
import org.dratedor.gui.Tree;
import org.dratedor.mail.Message;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The folder tree of the main window (needs a display: CI runs the tests under Xvfb).
 */
public class FolderListTest {

    @TempDir
    File system;

    private File account, remote;
    private jstreet frame;
    private FolderList list;

    @BeforeEach
    void setUp() throws Exception {
        // The static SystemDirectory must point at the temporary directory before the frame and
        // list are built.
        MailerFrame.SystemDirectory = system.getPath();
        account = new File(system, "MailData/test");
        new File(account, jstreet.INBOX).mkdirs();
        new File(account, "work/projects").mkdirs();
        // The print queue directory holds no mail and does not show among the root's titles below.
        new File(account, jstreet.PRINTQUEUE).mkdirs();
        remote = new File(system, "elsewhere");
        remote.mkdir();
        // One line names an existing directory and the other a missing one. Only the existing one,
        // "elsewhere", appears in the tree.
        Files.writeString(new File(account, jstreet.REMOTEINDEXFILE).toPath(),
                remote.getPath() + "\n~/was/removed\n");
        Files.writeString(new File(account, "inbox/E0000001.POP").toPath(),
                "From: a@example.org\nSubject: hello\n\nbody\n");
        // An empty argument array starts the frame with its defaults.
        frame = new jstreet(new CommandLineArgs(new String[0]));
        list = new FolderList(frame, account.getPath());
        list.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
    }

    @AfterEach
    void tearDown() {
        // folderCommands stores the list in this static field. Clearing it keeps a disposed list
        // away from later tests.
        MailerFrame.folderlist = null;
        frame.dispose();
    }

    /**
     * Loading runs in the background, so this polls every 10 ms for up to 500 × 10 = 5000 ms.
     */
    private void load() throws InterruptedException {
        list.load();
        for (int i = 0; i < 500 && !list.isLoaded(); i++)
            Thread.sleep(10);
        assertTrue(list.isLoaded());
    }

    /**
     * A FolderItem's title is used rather than its name, because the name carries the unread
     * count, such as "inbox (1)".
     */
    private static List<String> titles(INode node) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < node.getChildCount(); i++)
            names.add(node.getChild(i) instanceof FolderItem
                    ? ((FolderItem) node.getChild(i)).getTitle() : node.getChild(i).getName());
        return names;
    }

    @Test
    void loadShowsTheAccountFoldersAndSelectsTheInbox() throws Exception {
        List<ItemEvent> events = new ArrayList<ItemEvent>();
        list.addItemListener(events::add);
        load();

        FolderItem root = list.getRootNode();
        assertEquals("test", root.getTitle());
        // special folders first (created when missing), then the others, then remote folders;
        // directories that hold no mail are left out
        assertEquals(List.of("inbox", "outbox", "drafts", "sent", "trash", "work", "elsewhere"),
                titles(root));
        FolderItem work = list.findLeaf(new File(account, "work"));
        assertEquals(List.of("projects"), titles(work));
        assertTrue(new File(account, jstreet.TRASHBOX).isDirectory());
        assertTrue(list.findLeaf(remote).isRemote());
        assertTrue(list.getTrashFolder().isTrash() && list.getOutbasketFolder().isOutbox());

        // the inbox is selected through the Tree, and its label counts the unread message
        FolderItem inbox = list.getInbasketFolder();
        assertSame(inbox, list.getCurrent());
        ItemEvent last = events.get(events.size() - 1);
        assertTrue(last.getSource() instanceof Tree);
        assertSame(inbox, last.getItem());
        // The one unread message is E0000001.POP, written in setUp.
        assertEquals("inbox (1)", inbox.getName());
        assertEquals(INode.STYLE_BOLD, inbox.getStyle());

        // tree order walk used by "next unread" across folders
        assertSame(list.getOutbasketFolder(), inbox.getNextOne());
        // The walk is depth first: the next node after "work" is its own child "projects".
        assertSame(list.findLeaf(new File(account, "work/projects")), work.getNextOne());
    }

    @Test
    void folderCommands() throws Exception {
        load();
        // Trashing finds the trash folder through this static field.
        MailerFrame.folderlist = list;
        FolderItem inbox = list.getInbasketFolder();

        // delete to trash, and from the trash for good
        Message msg = inbox.getFolderIndex().getIndexItem(0);
        // trash() moves the message and its Message object to the trash folder.
        msg.trash();
        assertEquals(0, inbox.countMessages());
        assertSame(list.getTrashFolder(), msg.getFolder());
        File inTrash = msg.getFile();
        // Trashing a message that is already in the trash deletes its file for good.
        msg.trash();
        assertFalse(inTrash.exists());
        assertEquals(0, list.getTrashFolder().countMessages());

        // reindex picks up a message file put in the folder from outside
        Files.writeString(new File(account, "inbox/E0000002.POP").toPath(), "Subject: outside\n\nx\n");
        list.reindex(inbox);
        assertEquals(1, inbox.countMessages());
        // The count in the label is refreshed by the reindex.
        assertEquals("inbox (1)", inbox.getName());

        // sent folders made on demand: by month under sent, and any path
        String month = list.genMonthFolder();
        assertTrue(new File(month).isDirectory());
        assertSame(list.findLeaf(new File(account, jstreet.SENTBOX)),
                list.findLeaf(new File(month)).getParentNode());
        // genFolder creates the missing "archive" level as well and adds both levels to the tree.
        String deep = list.genFolder(new File(account, "archive/2024").getPath());
        assertEquals("archive", ((FolderItem) list.findLeaf(new File(deep)).getParentNode()).getTitle());

        // the folder dialog's own tree leaves the outbox out when it may not be chosen
        ScrollPane pane = new ScrollPane();
        pane.setFont(list.getFont());
        // The false argument marks the outbox as not selectable, so it is left out of this tree.
        Tree tree = list.createTree(pane, false);
        FolderNode top = (FolderNode) tree.getRootNode();
        assertSame(list.getRootNode(), top.getFolderItem());
        assertFalse(titles(top).contains("outbox"));

        // expanded state is kept in each folder's Folder.Options
        list.expandCollapse(true);
        // The expanded state must be saved before a new FolderList reads it back.
        list.save(true);
        FolderList reloaded = new FolderList(frame, account.getPath());
        reloaded.setFont(list.getFont());
        list = reloaded;
        load();
        assertEquals(INode.STATE_EXPANDED, list.findLeaf(new File(account, "work")).getExpanded());

        // delete removes a folder with its sub-folders; uncatalog only forgets a remote one
        list.deleteFolder(list.findLeaf(new File(account, "work")));
        // The sub-folder is deleted along with its parent.
        assertFalse(new File(account, "work").exists());
        assertNull(list.findLeaf(new File(account, "work/projects")));
        list.uncatalogFolder(list.findLeaf(remote));
        assertNull(list.findLeaf(remote));
        assertTrue(remote.isDirectory());
        // Once "elsewhere" is uncatalogued, the remote index lists no folders, and the missing
        // path is no longer listed either.
        assertEquals(0, new RemoteFolderIndex(frame, account).getFolders().length);
    }
}
