/*
 * Checks the help window against the help pages shipped as resources. It builds a BrataZo_2 window
 * under a temporary system directory, finds its contents Tree, index List and HelpWin page by
 * walking the component tree, and checks the tree labels, the index size and the title of the
 * first topic. The static state it changes, the system directory and the FontManager account, is
 * put back in the finally block. Afterwards it reads three pages from /doc/ on the classpath and
 * checks each holds a TOP anchor.
 */
package BrataZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.List;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dratedor.MailerFrame;
import org.dratedor.font.FontManager;
import org.dratedor.gui.INode;
import org.dratedor.gui.Tree;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help contents: the help window reads the contents tree and the index from the pages in the jar
 * and opens the first topic; the pages that dialogs open by name are there with their anchor.
 */
public class HelpWindowTest {

    @TempDir
    File sysDir;

    @Test
    public void opensContentsIndexAndFirstTopic() throws Exception {
        // The test builds AWT frames, which cannot be made without a display, so it is skipped
        // there rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Saved so the finally block can restore the static directory that other tests also read.
        String saved = MailerFrame.SystemDirectory;
        MailerFrame.SystemDirectory = sysDir.getPath();
        JarURLStreamHandlerFactory.init();
        // The account's fonts, which the main window sets up when it opens an account.
        FontManager.getInstance().changeAccount(AccountSettings.getInstance(sysDir.getPath(), false));
        Frame parent = new Frame();
        BrataZo_2 help = null;
        try {
            help = new BrataZo_2(parent, new File(sysDir, "doc").getPath(),
                    new File(sysDir, "BrataZo.ini").getPath(), null);
            INode root = find(help, Tree.class).getRootNode();
            assertEquals("The main window", root.getChild(0).getName());
            assertEquals("Writing messages", root.getChild(1).getName());
            assertEquals("Checking the spelling", root.getChild(1).getChild(0).getName());
            assertEquals("spelling.htm", root.getChild(1).getChild(0).getId());
            List index = find(help, List.class);
            assertTrue(index.getItemCount() > 10);

            HelpWin page = find(help, HelpWin.class);
            // The page title may be set after the window is built, so this polls up to 100 times
            // at 100 ms, about 10 seconds, before the assert below checks it.
            for (int i = 0; i < 100 && !"The main window".equals(page.getWindowTitle()); i++) {
                Thread.sleep(100);
            }
            assertEquals("The main window", page.getWindowTitle());
        } finally {
            if (help != null) {
                help.dispose();
            }
            parent.dispose();
            // Undoes the changeAccount call made before the window was built.
            FontManager.getInstance().changeAccount(null);
            MailerFrame.SystemDirectory = saved;
        }

        // These checks read the pages from the classpath and do not need the window, which is
        // already disposed here.
        for (String topic : new String[] {"personas.htm", "fonts.htm", "options.htm"}) {
            try (InputStream in = HelpWindowTest.class.getResourceAsStream("/doc/" + topic)) {
                // The topic is passed as the message, so a failure names the page that lacks the
                // anchor.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<a name=\"TOP\">"), topic);
            }
        }
    }

    /**
     * Depth-first search in component order that returns the first match, or null if none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                return type.cast(x);
            }
            if (x instanceof Container) {
                T found = find((Container) x, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
