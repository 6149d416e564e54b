package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The uuencoded attachment SendItem writes onto the SMTP stream.
 */
public class UUencodeTest {

    @Test
    void fileIsWrittenInUuencodeLinesWithDotStuffing(@TempDir File dir) throws Exception {
        File file = new File(dir, "a.txt");
        // 14 bytes: the length character of the line is '.', which SMTP needs doubled
        Files.write(file.toPath(), "abcdefghijklmn".getBytes("US-ASCII"));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new UUencode().encodeFile(file.getPath(), new PrintStream(buf));
        // The 14 bytes are padded to 15 and give 20 characters; a zero sextet is a backtick, so
        // the closing empty line is one backtick.
        assertEquals("\r\nbegin 644 a.txt\r\n..86)C9&5F9VAI:FML;6X`\r\n`\r\nend\r\n", buf.toString("US-ASCII"));
    }
}
