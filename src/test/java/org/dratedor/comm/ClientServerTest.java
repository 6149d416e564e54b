package org.dratedor.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalviro.mailer.jstreet;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Single instance (start-up, as jstreet.start does it): the first start serves on 127.0.0.1 and
 * notes its port in LAUNCH.DAT of the system directory; a second start is taken over by it and
 * ends; a launch file left by a copy that no longer runs does not stop a start; shutdown removes
 * the file.
 */
public class ClientServerTest {

    private static jstreet mainWindow() throws Exception {
        // Built once through the private constructor; later tests reuse the same instance.
        if (jstreet.getInstance() == null) {
            Constructor<jstreet> c = jstreet.class.getDeclaredConstructor(CommandLineArgs.class);
            c.setAccessible(true);
            c.newInstance(new CommandLineArgs(new String[0]));
        }
        return jstreet.getInstance();
    }

    @Test
    public void secondStartIsHandedToTheRunningOne(@TempDir Path dir) throws Exception {
        MailerFrame.SystemDirectory = dir.toString();
        jstreet app = mainWindow();
        Path launch = dir.resolve("LAUNCH.DAT");

        ClientServer running = new ClientServer(app, null);
        assertFalse(running.isExit());
        // The first start wrote its port here.
        String port = Files.readString(launch);

        ClientServer second = new ClientServer(app, null);
        // The second start reaches the running one, is marked to exit and leaves the file
        // untouched.
        assertTrue(second.isExit());
        assertEquals(port, Files.readString(launch));

        running.shutdown();
        assertFalse(Files.exists(launch));

        // A crashed copy's file: nobody answers on its port, so this start serves itself.
        Files.writeString(launch, port);
        ClientServer after = new ClientServer(app, null);
        // Nothing answers on the old port, so this start serves and does not exit.
        assertFalse(after.isExit());
        after.shutdown();
    }
}
