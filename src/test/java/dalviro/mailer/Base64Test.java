package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Base64 as IMAP AUTHENTICATE LOGIN, encoded words and MIME attachments use it.
 */
public class Base64Test {

    @Test
    void encodingsRoundTripAndAttachmentLinesFollowMime() throws Exception {
        // one char is one byte, as the IMAP logon and the encoded-word writer pass them
        assertEquals("dXNlcuk=", Base64.encode("user\u00e9"));

        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            // i * 7 cast to byte runs through every byte value, high ones included.
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Base64.base64Full(new PrintStream(buf), new ByteArrayInputStream(data));
        String text = buf.toString("US-ASCII");
        String[] lines = text.split("\r\n");
        // 1000 bytes give 1336 characters, written as 17 lines of 76 and one of 44.
        assertEquals(76, lines[0].length());
        // 1000 = 3*333 + 1, so the last group ends in "==".
        assertTrue(text.endsWith("=\r\n"));
        byte[] encoded = text.getBytes(StandardCharsets.US_ASCII);
        // line breaks are skipped when decoding
        assertArrayEquals(data, Base64.decode(encoded, encoded.length));

        // encoded words may come without padding
        byte[] word = "QWI".getBytes(StandardCharsets.US_ASCII);
        // Three characters carry 18 bits, which is 2 whole bytes ("Ab"). The missing "=" is not
        // required.
        assertArrayEquals("Ab".getBytes(StandardCharsets.US_ASCII), Base64.decode(word, word.length));
    }
}
