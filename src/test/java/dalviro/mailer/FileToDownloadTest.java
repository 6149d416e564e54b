package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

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
 * Downloads: the address rules DownloadFile rests on (a whole address in the server field is
 * split into its parts, a separately given file wins over the address's path, a bare host name
 * is an FTP download on the default port with no user), and an HTTP download started the way
 * Check4Updates starts the update download.
 */
public class FileToDownloadTest {

    @Test
    public void splitsDownloadAddresses() {
        FileToDownload ftp = new FileToDownload("ftp://anna:s3cret@127.0.0.1:2121/pub/update.zip", "", 21);
        assertEquals("ftp", ftp.getProtocol());
        assertEquals("127.0.0.1", ftp.getServer());
        assertEquals(2121, ftp.getPort());
        assertEquals("/pub/update.zip", ftp.getFile());
        assertEquals("anna", ftp.getUserid());
        assertEquals("s3cret", ftp.getPassword());

        FileToDownload https = new FileToDownload("HTTPS://localhost", "/files/a.zip", 443);
        assertEquals("https", https.getProtocol());
        assertEquals("localhost", https.getServer());
        assertEquals(443, https.getPort());
        assertEquals("/files/a.zip", https.getFile());
        assertEquals("", https.getUserid());
        assertEquals("", https.getPassword());

        FileToDownload bare = new FileToDownload("127.0.0.1", "incoming/list.txt", 21);
        assertEquals("ftp", bare.getProtocol());
        assertEquals("127.0.0.1", bare.getServer());
        assertEquals(21, bare.getPort());
        assertEquals("incoming/list.txt", bare.getFile());
    }

    @Test
    public void downloadsOverHttp(@TempDir Path dir) throws Exception {
        MailerFrame.SystemDirectory = dir.toString();
        jstreet app = jstreet.getInstance() != null ? jstreet.getInstance() : new jstreet(new CommandLineArgs(new String[0]));
        AccountSettings.getInstance(Files.createDirectories(dir.resolve("MailData/test")).toString());
        byte[] content = "the new version".getBytes(StandardCharsets.US_ASCII);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/update.zip", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        try {
            Path dest = dir.resolve("update.zip");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/update.zip";
            InternetDownload down = new InternetDownload(app, app, url, dest.toString());
            down.setCloseWhenDone(true);
            down.doDownload();
            long end = System.currentTimeMillis() + 20000;
            while (down.isDownloadRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertArrayEquals(content, Files.readAllBytes(dest));
        } finally {
            server.stop(0);
        }
    }
}
