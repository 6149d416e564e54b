/*
 * Checks that NoteContainerCmds turns key events into commands after loadKeyStrokes reads a
 * keystroke file from the system directory, and that executing a command calls the matching method
 * on the object it is given. The test points MailerFrame.SystemDirectory at a temporary directory,
 * writes one binding and reloads. Afterwards it restores the directory and reloads again, so later
 * tests see the default bindings. Window's counters record which method ran and how often.
 */
package org.dratedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keyboard commands: a key bound in Custom.Keystrokes (system directory) runs the window's method
 * of that command; the key it replaced no longer does, and the defaults stay for the rest.
 */
public class NoteContainerCmdsTest {

    /** The window's commands. */
    public static class Window {
        /**
         * Counts calls to openMailFilters; the F9 key must raise it to exactly one.
         */
        public int filters;

        public int replies;

        public void openMailFilters() {
            filters++;
        }

        public void replyNote() {
            replies++;
        }
    }

    /**
     * Builds a key-released event with no key character on an anonymous component;
     * determineCommand returns null when no command is bound to that modifier and key pair.
     */
    private static NoteContainerCmds key(int modifiers, int code) {
        return NoteContainerCmds.determineCommand(new KeyEvent(new Component() { }, KeyEvent.KEY_RELEASED, 0,
                modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void customKeystrokeRunsItsCommand(@TempDir Path dir) throws Exception {
        String saved = MailerFrame.SystemDirectory;
        MailerFrame.SystemDirectory = dir.toString();
        try {
            // The assertion below expects menu-shortcut+Y to map to nothing once this binding is
            // loaded, so that is the key F9 takes over.
            Files.writeString(dir.resolve("Custom.Keystrokes"), "MailFilters=F9\n");
            // Must run after the file is written, because the bindings are only read here.
            NoteContainerCmds.loadKeyStrokes();
            Window window = new Window();
            key(0, KeyEvent.VK_F9).executeNoteCommand(window);
            assertEquals(1, window.filters);
            assertNull(key(NoteContainerCmds.MENU_SHORTCUT_KEY_MASK, KeyEvent.VK_Y));
            // Menu-shortcut+R is not in the file, so its default reply binding must still work.
            key(NoteContainerCmds.MENU_SHORTCUT_KEY_MASK, KeyEvent.VK_R).executeNoteCommand(window);
            assertEquals(1, window.replies);
            // Delete alone and Shift+Delete map to two different commands.
            assertEquals(NoteContainerCmds.Delete, key(0, KeyEvent.VK_DELETE));
            assertEquals(NoteContainerCmds.DelNoTrash, key(InputEvent.SHIFT_MASK, KeyEvent.VK_DELETE));
        } finally {
            MailerFrame.SystemDirectory = saved;
            // Reloads with the restored directory so no test after this one keeps the F9 binding.
            NoteContainerCmds.loadKeyStrokes();
        }
    }
}
