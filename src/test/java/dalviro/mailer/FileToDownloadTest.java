package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The download address rules DownloadFile rests on: a whole address in the server field is split
 * into its parts, a separately given file wins over the address's path, and a bare host name is
 * an FTP download on the default port with no user.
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
}
