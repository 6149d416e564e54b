/*
 * Serves a fixed body from a loopback HTTP server on a free port, fills the InternetDownload
 * dialog's private fields by reflection as a user would type them, starts the download and
 * compares the saved file byte for byte. The download runs on its own, so the test polls until it
 * stops or 20 seconds pass.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.awt.Checkbox;
import java.awt.TextField;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools > Download a File: the user types a bare host name and port, the file and the local file,
 * picks the http:// protocol and presses OK; the file arrives.
 */
public class InternetDownloadTest {

    /**
     * Looks only at fields declared in InternetDownload itself, not in its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = InternetDownload.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void downloadsFromAHostNameOverHttp(@TempDir Path dir) throws Exception {
        MailerFrame.SystemDirectory = dir.toString();
        // Reuses a main window already made in this JVM, otherwise makes one.
        jstreet app = jstreet.getInstance() != null ? jstreet.getInstance() : new jstreet(new CommandLineArgs(new String[0]));
        AccountSettings.getInstance(Files.createDirectories(dir.resolve("MailData/test")).toString());
        byte[] content = "a file".getBytes(StandardCharsets.US_ASCII);
        // Port 0 lets the system choose a free port, read back later from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pub/a.txt", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        try {
            Path dest = dir.resolve("a.txt");
            // The port is typed after the host, as a bare "host:port" with no scheme; the http
            // checkbox picks the protocol.
            InternetDownload down = new InternetDownload(app, app);
            ((TextField) field(down, "serverField")).setText("127.0.0.1:" + server.getAddress().getPort());
            ((TextField) field(down, "hostfileField")).setText("/pub/a.txt");
            ((TextField) field(down, "localfileField")).setText(dest.toString());
            ((Checkbox) field(down, "checkHttp")).setState(true);
            down.doDownload();
            long end = System.currentTimeMillis() + 20000;
            // Polls every 100 ms; if the download is still running after 20 s the content check
            // below fails.
            while (down.isDownloadRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertArrayEquals(content, Files.readAllBytes(dest));
            down.dispose();
        } finally {
            // Stopped with no delay, even when an assertion has already failed.
            server.stop(0);
        }
    }
}
