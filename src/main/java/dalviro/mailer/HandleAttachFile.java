/*
 * Shows one attachment file in a modal dialog with Open, Save and Cancel buttons, then carries out
 * the chosen action once the dialog is closed. The constructor builds the layout and blocks in
 * show() until a button or the window's close box disposes the dialog. actionPerformed closes the
 * dialog first and then either opens the file on the desktop or copies it through a file chooser.
 * The start directory for saving is a static value shared by all instances: it is read lazily from
 * the current AccountSettings, replaced after each successful copy, and cleared by reset().
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.FileUtil;
import org.dratedor.util.ResourceManager;

/**
 * Modal dialog that opens an attachment of the shown message (with the desktop's program for
 * it) or saves it to a file. Saving starts in the account's attachment directory
 * (AccountSettings.getSaveDir), which is kept here until reset() on an account change.
 */
public class HandleAttachFile extends PBMDialog implements ActionListener {
    /** Logging */
    private static Logger log = Logger.getLogger(HandleAttachFile.class.getName());

    private static final ResourceManager rm = ResourceManager.current();

    /** Attachment directory of the current account, read on first use. */
    private static String saveDir;

    private MailerFrame main;
    private File attachment;
    private Button openButton, saveButton, cancelButton;

    /**
     * Shows the dialog for the attachment file and carries out the choice.
     */
    public HandleAttachFile(Frame owner, MailerFrame main, File attachment) {
        super(owner, rm.getString("attachment"), true);
        this.main = main;
        this.attachment = attachment;
        setLayout(new BorderLayout());
        add(new Label(attachment.getName(), Label.CENTER), BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout());
        openButton = new Button(rm.getString("open"));
        saveButton = new Button(rm.getString("save"));
        cancelButton = new Button(rm.getString("cancel"));
        openButton.addActionListener(this);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttons.add(openButton);
        buttons.add(saveButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        pack();
        Gui.centerDialog(this, owner);
        // Window events must be enabled so that processWindowEvent sees the close request, which
        // then acts like Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Because the dialog is modal, this call returns only after it is disposed; open or save
        // has already run inside actionPerformed by then.
        show();
    }

    /**
     * Forgets the attachment directory, so the next save reads the new account's one.
     */
    public static synchronized void reset() {
        saveDir = null;
    }

    private static synchronized String getSaveDir() {
        // The value is cached until reset() or setSaveDir; with no current profile it is left
        // empty, so save() sets no start directory.
        if (saveDir == null) {
            AccountSettings profile = AccountSettings.getCurrentInstance();
            saveDir = profile == null ? "" : profile.getSaveDir();
        }
        return saveDir;
    }

    private static synchronized void setSaveDir(String dir) {
        // Both the cache and the profile are updated so the next dialog and the stored account
        // setting agree; without a profile only the cache changes.
        saveDir = dir;
        AccountSettings profile = AccountSettings.getCurrentInstance();
        if (profile != null)
            profile.setSaveDir(dir);
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog is disposed before acting so that it is gone before the viewer or file
        // chooser appears; Cancel only does this.
        dispose();
        if (e.getSource() == openButton)
            open();
        else if (e.getSource() == saveButton)
            save();
    }

    private void open() {
        try {
            // When the desktop cannot open files, the file is passed to main.runBrowser as a file
            // URI instead.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
                Desktop.getDesktop().open(attachment);
            else
                main.runBrowser(attachment.toURI().toString());
        } catch (IOException x) {
            log.error("Cannot open " + attachment, x);
            new OKDialog(main, rm.getString("error") + ": " + x);
        }
    }

    private void save() {
        FileDialog dialog = new FileDialog((Frame) getParent(), rm.getString("save"), FileDialog.SAVE);
        if (getSaveDir().length() > 0)
            dialog.setDirectory(getSaveDir());
        dialog.setFile(attachment.getName());
        dialog.setVisible(true);
        String name = dialog.getFile();
        String dir = dialog.getDirectory();
        dialog.dispose();
        // The chooser returns a null file name when the user cancels it, and then nothing is
        // copied.
        if (name == null)
            return;
        try {
            FileUtil.copyFile(attachment, new File(dir, name));
            // The directory is remembered only after the copy succeeds, so a failed save keeps the
            // previous start directory.
            setSaveDir(dir);
        } catch (IOException x) {
            log.error("Cannot save " + attachment, x);
            new OKDialog(main, rm.getString("copy.file.error") + x);
        }
    }

    public void processWindowEvent(WindowEvent evt) {
        // The close box disposes the dialog without opening or saving, while other window events
        // go to the superclass.
        if (evt.getID() == WindowEvent.WINDOW_CLOSING)
            dispose();
        else
            super.processWindowEvent(evt);
    }
}
