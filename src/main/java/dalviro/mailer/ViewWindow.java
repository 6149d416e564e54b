package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMFrame;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * A read-only text window for the logs and for a message's raw text, with Close, and optionally
 * Save (to a file the user picks) and Delete (the file shown). Its position is kept in the system
 * settings.
 */
public class ViewWindow extends PBMFrame implements ActionListener {
    private static Logger log = Logger.getLogger(ViewWindow.class.getName());

    private ResourceManager rm = ResourceManager.current();

    private Frame parent;

    private MailerFrame mailerFrame;

    private PBMTextArea text;

    private Button saveButton;

    private Button deleteButton;

    private Button closeButton;

    /** The file shown, for Delete; null when lines are shown. */
    private File file;

    private boolean closed;

    public ViewWindow(Frame parent, String title) {
        this(parent, null, title);
    }

    /**
     * @param mf the window whose status line reports a failed save, or null
     */
    public ViewWindow(Frame parent, MailerFrame mf, String title) {
        super(title, FontManager.MESSAGE);
        this.parent = parent;
        mailerFrame = mf;
        setLayout(new BorderLayout());

        text = new PBMTextArea();
        text.setEditable(false);
        add("Center", text);

        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        saveButton = new Button(rm.getString("save"));
        saveButton.addActionListener(this);
        // Hidden until setSave(true).
        saveButton.setVisible(false);
        buttons.add(saveButton);
        deleteButton = new Button(rm.getString("delete"));
        deleteButton.addActionListener(this);
        buttons.add(deleteButton);
        closeButton = new Button(rm.getString("close"));
        closeButton.addActionListener(this);
        buttons.add(closeButton);
        add("South", buttons);

        // Without a stored position the window takes 60 percent of the parent, centred on it.
        if (!SystemSettings.getInstance().restoreViewerPosition(this)) {
            Dimension d = (parent != null) ? Gui.sizeToPercentage(parent, 0.6) : Gui.sizeToPercentage(0.6);
            setSize(d.width, d.height);
            Gui.centerDialog(this, parent);
        }
        // Without this mask, processWindowEvent would not receive the closing event, since no
        // window listener is added.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /** Shows or hides the Delete button (shown by default). */
    public void setDelete(boolean show) {
        deleteButton.setVisible(show);
        validate();
    }

    /** Shows or hides the Save button (hidden by default). */
    public void setSave(boolean show) {
        saveButton.setVisible(show);
        validate();
    }

    /** Shows the file's text. */
    public void loadFile(File f) {
        List<String> lines = readLines(f);
        if (lines != null) {
            // readAllLines drops the line ends. After the join the text has no final line break,
            // and Save writes it that way.
            showText(String.join("\n", lines), f);
        }
    }

    /** Shows the file's lines, the last line first (newest entry of a log on top). */
    public void loadFileReversed(File f) {
        List<String> lines = readLines(f);
        if (lines != null) {
            StringBuilder buf = new StringBuilder();
            for (int i = lines.size() - 1; i >= 0; i--) {
                buf.append(lines.get(i)).append('\n');
            }
            showText(buf.toString(), f);
        }
    }

    /** Shows the lines in order; null entries (the unused end of a log buffer) are skipped. */
    public void loadLines(String[] lines) {
        StringBuilder buf = new StringBuilder();
        for (String line : lines) {
            if (line != null) {
                buf.append(line).append('\n');
            }
        }
        showText(buf.toString(), null);
    }

    public boolean getClosed() {
        return closed;
    }

    /** Stores the position and closes the window for good. */
    public void Close() {
        // Stored before dispose, while the window still has its bounds.
        SystemSettings.getInstance().storeViewerPosition(this);
        // getClosed() lets the owner see that this window is gone for good.
        closed = true;
        dispose();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton) {
            Close();
        } else if (e.getSource() == saveButton) {
            save();
        } else if (e.getSource() == deleteButton) {
            // Needs a file shown (showText disables the button otherwise) and the user's
            // confirmation.
            if (file != null && new YesNoDialog(this, rm.getString("view.delete.file") + " " + file + "?").isYes()) {
                // When deletion fails the window stays open on the file.
                if (!file.delete()) {
                    new OKDialog(this, rm.getString("error"), rm.getString("view.delete.failed") + " " + file);
                } else {
                    Close();
                }
            }
        }
    }

    @Override
    public void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Closing from the title bar takes the same path as the Close button, so the position
            // gets stored. The default handling is skipped.
            Close();
        } else {
            super.processWindowEvent(e);
        }
    }

    private List<String> readLines(File f) {
        try {
            // ISO-8859-1 maps every byte to one char, so no file fails to decode. Save writes the
            // same bytes back, apart from line ends, which become '\n'.
            return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            log.warn("Cannot read " + f + ": " + e);
            // On failure callers get null and show nothing more.
            new OKDialog(parent, rm.getString("error"), rm.getString("file.not.found") + f);
            return null;
        }
    }

    private void showText(String s, File f) {
        // Kept for Delete. loadLines passes null, which disables Delete.
        file = f;
        deleteButton.setEnabled(f != null);
        text.setText(s);
        // Puts the view at the top of the text.
        text.setCaretPosition(0);
        show();
    }

    private void save() {
        File target = PersistentDialog.saveDialog("ViewWindow", this, rm.getString("save.to.file"), null);
        if (target != null) {
            try {
                // Chars above 255 cannot be encoded in ISO-8859-1 and are written as '?'.
                Files.write(target.toPath(), text.getText().getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                log.error("Saving " + target + " failed: " + e, e);
                String msg = rm.getString("error") + ": " + e.getLocalizedMessage();
                if (mailerFrame != null) {
                    // Reported in the status line when there is one, else in a dialog.
                    mailerFrame.showStatus(msg);
                } else {
                    new OKDialog(this, msg);
                }
            }
        }
    }
}
