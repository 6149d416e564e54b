/*
 * Checks the address tool opened on a read-only addressees field holding two addresses. The test
 * finds the tool's list, entry field and buttons by their AWT type, then drives add, replace,
 * remove and OK by calling actionPerformed directly. It checks the text the tool writes back to
 * the field, and that the field is editable again and the tool inactive afterwards.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import org.dratedor.MailerFrame;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address tool on the addressees field of RouteMessages (needs a display: CI runs the tests
 * under Xvfb).
 */
public class AddrToolTest {

	@TempDir
	File system;

	@Test
	void addressToolEditsTheAddressList() throws Exception {
		// AWT windows cannot be built without a display, so on a headless JVM the test is skipped
		// rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The system directory and the account settings must exist before the frame is
		// constructed, so the frame reads them from the temporary directory.
		MailerFrame.SystemDirectory = system.getPath();
		File account = new File(system, "MailData/test");
		account.mkdirs();
		AccountSettings.getInstance(account.getPath());
		jstreet frame = new jstreet(new CommandLineArgs(new String[0]));
		PBMTextArea field = new PBMTextArea("a@example.test, \"Bee\" <b@example.test>", 3, 30);
		// The field starts read-only so that the editable check after OK shows the tool made it
		// editable.
		field.setEditable(false);
		AddrTool tool = new AddrTool(frame, frame, field);
		try {
			assertTrue(tool.active);
			List list = null;
			TextField entry = null;
			ArrayList<Button> buttons = new ArrayList<Button>();
			// Components are told apart only by type, so a layout with a second List or TextField
			// would pick up the last one found.
			for (Component c : tool.getComponents()) {
				if (c instanceof List) {
					list = (List) c;
				} else if (c instanceof TextField) {
					entry = (TextField) c;
				} else if (c instanceof Button) {
					buttons.add((Button) c);
				}
			}
			// add, replace, remove, OK, cancel
			assertEquals(5, buttons.size());
			assertEquals(2, list.getItemCount());
			assertEquals("\"Bee\" <b@example.test>", list.getItem(1));

			// Trace: the list starts as [a, Bee]. Enter in the entry adds c, giving [a, Bee, c].
			// Replacing item 0 with z gives [z, Bee, c], and removing item 1 leaves [z, c]. OK
			// joins these with a comma and no space.
			entry.setText("c@example.test");
			tool.actionPerformed(new ActionEvent(entry, ActionEvent.ACTION_PERFORMED, ""));
			list.select(0);
			entry.setText("z@example.test");
			tool.actionPerformed(new ActionEvent(buttons.get(1), ActionEvent.ACTION_PERFORMED, ""));
			list.select(1);
			tool.actionPerformed(new ActionEvent(buttons.get(2), ActionEvent.ACTION_PERFORMED, ""));
			tool.actionPerformed(new ActionEvent(buttons.get(3), ActionEvent.ACTION_PERFORMED, ""));

			assertEquals("z@example.test,c@example.test", field.getText());
			assertTrue(field.isEditable());
			assertFalse(tool.active);
		} finally {
			// The windows are disposed even when an assertion fails, so a failing run does not
			// leave them open for the next test.
			tool.dispose();
			frame.dispose();
		}
	}
}
