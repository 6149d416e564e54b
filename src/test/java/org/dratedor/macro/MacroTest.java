package org.dratedor.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalviro.mailer.jstreet;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Macros (Macros menu, DratedorMenus.runMacro): a macro file's lines call the main window's
 * public methods with their arguments, in order; comments are skipped; a line naming no such
 * method stops the macro with its line number; a missing file is reported as such.
 */
public class MacroTest {

    private static jstreet mainWindow() throws Exception {
        // The window is built once through its non-public constructor. Later calls reuse the
        // instance that getInstance returns.
        if (jstreet.getInstance() == null) {
            Constructor<jstreet> c = jstreet.class.getDeclaredConstructor(CommandLineArgs.class);
            c.setAccessible(true);
            c.newInstance(new CommandLineArgs(new String[0]));
        }
        return jstreet.getInstance();
    }

    @Test
    public void runsTheWindowMethodsOfAMacroFile(@TempDir Path dir) throws Exception {
        // The system directory has to be set before the window is built.
        MailerFrame.SystemDirectory = dir.toString();
        jstreet app = mainWindow();
        Macro macro = new Macro(jstreet.profile, app, app.notelist, app.textarea, jstreet.folderlist);
        Path file = dir.resolve("title.mac");

        // The comment line and the blank line are skipped. The quoted argument arrives as one
        // string with its blank.
        Files.writeString(file, "# set the title\n\nsetApplicationTitle \"Macro run\"\n");
        macro.runScript(file.toString());
        assertEquals("Macro run", app.getTitle());

        Files.writeString(file, "setApplicationTitle first\nnoSuchCommand 1\nsetApplicationTitle last\n");
        MacroException e = assertThrows(MacroException.class, () -> macro.runScript(file.toString()));
        assertTrue(e.getMessage().contains("2"), e.getMessage());
        // The first line ran before the failure, and the third line never ran.
        assertEquals("first", app.getTitle());

        assertThrows(FileNotFoundException.class, () -> macro.runScript(dir.resolve("none.mac").toString()));
    }
}
