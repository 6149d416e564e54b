/*
 * Switches FontManager to account settings in a temporary directory, then builds, packs and shows
 * a PBMDialog holding a TextArea on the AWT event thread. Text is appended a few times to make the
 * dialog lay out and repaint. The test then checks that no exception reached the default uncaught
 * handler and that the text area carries FontManager's dialog font.
 */
package org.dratedor.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dratedor.font.FontManager;
import org.dratedor.util.AccountSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A dialog packed before it is shown gets the account's fonts (which differ from the toolkit's
 * default) without its text area's peer looping in setFont.
 */
class PBMDialogTest {
    /**
     * Serves as the account directory for AccountSettings.
     */
    @TempDir
    Path dir;

    @Test
    void packedDialogWithTextAreaTakesFontsWithoutStackOverflow() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on the event thread reach the default handler, not the test, so they are
        // collected here; the previous handler is put back before the asserts.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        FontManager.getInstance().changeAccount(AccountSettings.getInstance(dir.toString()));
        Frame parent = new Frame();
        PBMDialog[] dialog = new PBMDialog[1];
        TextArea text = new TextArea("", 5, 40);
        // invokeAndWait keeps component creation, pack and show on the event thread and lets them
        // finish before the appends start.
        EventQueue.invokeAndWait(() -> {
            dialog[0] = new PBMDialog(parent, "test");
            Panel panel = new Panel();
            panel.add(text);
            dialog[0].add(panel);
            dialog[0].pack();
            dialog[0].setVisible(true);
        });
        // Five appends 100 ms apart give the event thread time to handle the layout and font
        // changes that follow.
        for (int i = 0; i < 5; i++) {
            EventQueue.invokeAndWait(() -> text.append("line\n"));
            Thread.sleep(100);
        }
        EventQueue.invokeAndWait(() -> dialog[0].dispose());
        parent.dispose();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Comparing with an empty list prints every collected error if any arrived.
        assertEquals(List.of(), uncaught);
        assertEquals(FontManager.getInstance().getFont(FontManager.DIALOG), text.getFont());
    }
}
