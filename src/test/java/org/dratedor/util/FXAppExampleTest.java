/*
 * Serves "2401" at a loopback address set in dratedor.fxupdate.url, then opens the FXAppExample
 * window on the JavaFX thread. The test waits until the server has been asked at least once, and
 * checks that the currentVersionText node shows the running build number and sub-version. A
 * CompletableFuture carries that text from the FX thread to the test thread. The finally block
 * stops the app, hides every open window and stops the server, even when an assertion fails.
 */
package org.dratedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * FXAppExample: its window (VersionUpgrade.fxml) shows the current version, and once it is up
 * it asks the update address (dratedor.fxupdate.url) for the latest build number.
 */
public class FXAppExampleTest {

    @Test
    public void windowChecksTheUpdateAddress() throws Exception {
        // Counts the requests; it is atomic because the server's handler thread updates it while
        // the test thread reads it.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pbmbuildnumber2.txt", ex -> {
            asked.incrementAndGet();
            byte[] body = "2401".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("dratedor.fxupdate.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/pbmbuildnumber2.txt");
        new JFXPanel();
        Platform.setImplicitExit(false);
        FXAppExample app = new FXAppExample();
        CompletableFuture<String> version = new CompletableFuture<String>();
        try {
            // The stage must be built and started on the JavaFX application thread, so the lookup
            // runs there as well.
            Platform.runLater(() -> {
                Stage stage = new Stage();
                app.start(stage);
                Node text = stage.getScene().lookup("#currentVersionText");
                // The future is completed with null when the node is missing or is not a Text, so
                // the assertion fails without a ClassCastException.
                version.complete(text instanceof Text ? ((Text) text).getText() : null);
            });
            // Polls up to 100 times 100 ms, ten seconds in all, for the window's update request to
            // reach the server.
            for (int i = 0; i < 100 && asked.get() == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(asked.get() > 0);
            assertEquals(Version.getBuildNumber() + Version.getSub(), version.get(5, TimeUnit.SECONDS));
        } finally {
            app.stop();
            // A copy of the window list is iterated, because hiding a window changes
            // Window.getWindows.
            Platform.runLater(() -> new ArrayList<Window>(Window.getWindows()).forEach(Window::hide));
            server.stop(0);
        }
    }
}
