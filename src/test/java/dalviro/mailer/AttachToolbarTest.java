/*
 * Checks the attachment bar under the message view against a parsed multipart message. A
 * two-attachment message is written to a file and read by a PopFileProcedure set to decode and
 * keep attachments. That parsed message is handed to the bar. The test counts and labels the
 * buttons, clicks one, and then clears the bar with a null message.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The attachment bar under the message view (needs a display: CI runs the tests under Xvfb).
 */
public class AttachToolbarTest {

    @TempDir
    File dir;

    @Test
    void oneButtonPerAttachmentAndClicksReported() throws Exception {
        File msg = new File(dir, "F0000001.POP");
        // Three parts: an inline text body and two parts marked as attachments, notes.txt and
        // data.bin.
        Files.writeString(msg.toPath(), "From: a@example.org\nSubject: files\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"XX\"\n\n--XX\n"
                + "Content-Type: text/plain\n\nsee the files\n--XX\n"
                + "Content-Type: text/plain; name=\"notes.txt\"\nContent-Disposition: attachment; filename=\"notes.txt\"\n\nsome notes\n--XX\n"
                + "Content-Type: application/octet-stream; name=\"data.bin\"\nContent-Transfer-Encoding: base64\n"
                + "Content-Disposition: attachment; filename=\"data.bin\"\n\nAAECAw==\n--XX--\n");
        PopFileProcedure pop = new PopFileProcedure();
        pop.setDecode(true);
        pop.setAttachment(true);
        pop.readFile(msg);

        AttachToolbar bar = new AttachToolbar(null, null);
        List<String> commands = new ArrayList<String>();
        bar.addActionListener(e -> commands.add(e.getActionCommand()));
        bar.setMessage(pop);
        assertTrue(bar.isVisible());
        // Only the two attachment parts get buttons; the plain text body gets none.
        assertEquals(2, bar.getComponentCount());
        Button second = (Button) bar.getComponent(1);
        assertEquals("data.bin", second.getLabel());

        // The event carries the file name as its command, but the listener sees "attach-toolbar":
        // the bar reports clicks under its own command, not the button's.
        second.dispatchEvent(new ActionEvent(second, ActionEvent.ACTION_PERFORMED, second.getLabel()));
        assertEquals(List.of("attach-toolbar"), commands);

        // no message: the bar is emptied and hidden
        bar.setMessage(null);
        // A null message empties and hides the bar instead of failing.
        assertFalse(bar.isVisible());
        assertEquals(0, bar.getComponentCount());
    }
}
