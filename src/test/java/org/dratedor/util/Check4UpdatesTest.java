/*
 * Starts an HTTP server on the loopback address that answers the build-number request of
 * Check4Updates with whatever text the test sets in latest. The server starts and the update URL
 * property is set in a static initializer, before any Check4Updates exists; the server is stopped
 * after all tests. The test first serves a higher build than the running one, then the running
 * build and sub-version, and checks the status reported each time.
 */
package org.dratedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import dalviro.mailer.jstreet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import org.dratedor.MailerFrame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help > Check for Updates: the build number on the update site is compared with the running one.
 */
public class Check4UpdatesTest {

    private static final HttpServer server;

    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile.
     */
    private static volatile String latest;

    static {
        try {
            // Port 0 lets the system pick a free port; the actual port is read back below for the
            // URL.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        server.createContext("/pbmbuildnumber1.txt", ex -> {
            byte[] body = (latest + "\n").getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Points the update check at this server's root; the context above answers the
        // build-number file under it.
        System.setProperty("dratedor.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void comparesTheSiteVersionWithTheRunningOne(@TempDir Path dir) {
        MailerFrame.SystemDirectory = dir.toString();
        jstreet.sysprofile = SystemSettings.getInstance();
        // Creating a JFXPanel starts the JavaFX toolkit, and turning off implicit exit keeps it
        // running once its windows close.
        new JFXPanel();
        Platform.setImplicitExit(false);
        Check4Updates check = new Check4Updates();

        latest = "9999 CI-999";
        assertEquals(Check4Updates.UpdateStatus.UPDATE_AVAILABLE, check.isVersionCurrent());
        assertEquals("9999 CI-999", check.getLatestVersion());

        // A site value equal to the running build plus sub-version must count as current.
        latest = Version.getBuildNumber() + Version.getSub();
        assertEquals(Check4Updates.UpdateStatus.UPDATE_CURRENT, check.isVersionCurrent());
    }
}
