package SolvaRex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.gui.MainMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolbar as the windows wire it: a click on a button reaches the menu command whose label
 * is the button's tag (through AppMenu, as "x-toolbar"), also after the user renamed the button,
 * and the user's layout (a button dragged to another place, the new name) is kept in the toolbar
 * profile for the next start.
 */
public class InnoBarTest {

    /** The window's menu commands. */
    public static class Commands {
        public int composed;

        public int replied;

        public void composeNote() {
            composed++;
        }

        public void replyNote() {
            replied++;
        }
    }

    private static void press(InnoBar bar, int id, int x) {
        // A single click of the left button at height 10, inside the 30-high buttons.
        bar.dispatchEvent(new MouseEvent(bar, id, System.currentTimeMillis(), 0, x, 10, 1, false, MouseEvent.BUTTON1));
    }

    private static InnoBar toolbar() {
        InnoBar bar = new InnoBar();
        bar.setActionCommand("x-toolbar");
        // The buttons' left edges are 1 and 31, each 30 wide, so x 5 hits the first and x 40 the
        // second.
        int[] x = {1, 31};
        bar.defineButton(x, 1, 30, 30);
        bar.setButtonPrimaryImage(x, 31);
        bar.setButtonTag(new String[] {"Compose", "Reply"});
        return bar;
    }

    @Test
    public void buttonRunsItsMenuCommandAndUserLayoutIsKept(@TempDir Path dir) {
        MailerFrame.SystemDirectory = dir.toString();
        Commands commands = new Commands();
        MainMenu menu = new MainMenu(new String[] {"File", "Compose", "composeNote", "", "Reply", "replyNote", "", "}"},
                commands);
        InnoBar bar = toolbar();
        // Registered under the same command the bar sends, so the menu can tell the toolbar's
        // events apart.
        menu.addToolbar("x-toolbar", bar);
        bar.addActionListener(menu);
        bar.userCustomizeEnable(dir.resolve("toolbar.profile").toFile());
        bar.Enable();

        press(bar, MouseEvent.MOUSE_PRESSED, 40);
        press(bar, MouseEvent.MOUSE_RELEASED, 40);
        assertEquals(1, commands.replied);

        // After the rename the click must still reach composeNote.
        bar.setButtonTag(0, "Write");
        press(bar, MouseEvent.MOUSE_PRESSED, 5);
        press(bar, MouseEvent.MOUSE_RELEASED, 5);
        assertEquals(1, commands.composed);

        // Dragging "Write" onto "Reply" swaps them and writes the profile.
        bar.setUserButtonMoveEnabled(true);
        press(bar, MouseEvent.MOUSE_PRESSED, 5);
        press(bar, MouseEvent.MOUSE_RELEASED, 40);
        // A drag from one button to another runs no command, so composed stays 1.
        assertEquals(1, commands.composed);

        // A fresh bar reading the same profile must see the swapped layout.
        InnoBar next = toolbar();
        next.userCustomizeEnable(dir.resolve("toolbar.profile").toFile());
        assertEquals("Reply", next.getButtonTag(0));
        assertEquals("Write", next.getButtonTag(1));
        // restoreDefaults brings back the original tags.
        next.restoreDefaults();
        assertEquals("Compose", next.getButtonTag(0));
    }
}
