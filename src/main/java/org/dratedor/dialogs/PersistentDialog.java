package org.dratedor.dialogs;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextComponent;
import java.io.File;

import org.apache.log4j.Logger;
import org.dratedor.util.AccountSettings;

/**
 * A file dialog that opens in the directory last used for the same purpose. The purpose is a
 * "persist id" such as "AttachDir"; its directory is kept in the account settings
 * (AccountSettings.get/setCurrentDirectory). An id that is itself the path of a directory is
 * used as the start directory and not stored.
 */
public class PersistentDialog {
    private static Logger log = Logger.getLogger(PersistentDialog.class.getName());

    /**
     * Shows a modal open dialog and writes the chosen file's path into target.
     */
    public PersistentDialog(String persistId, Frame parent, String title, TextComponent target) {
        File file = loadDialog(persistId, parent, title);
        if (file != null) {
            target.setText(file.getAbsolutePath());
        }
    }

    /**
     * Asks for a file to open; returns null when cancelled.
     */
    public static File loadDialog(String persistId, Frame parent, String title) {
        return show(persistId, new FileDialog(parent, title, FileDialog.LOAD), null);
    }

    /**
     * Asks for a file to save to, proposing the name of defaultFile (may be null); returns null
     * when cancelled.
     */
    public static File saveDialog(String persistId, Frame parent, String title, File defaultFile) {
        return show(persistId, new FileDialog(parent, title, FileDialog.SAVE), defaultFile);
    }

    private static File show(String persistId, FileDialog dialog, File defaultFile) {
        // An id that names an existing directory is the start directory itself and is never
        // written back to the settings (see below).
        boolean isPath = new File(persistId).isDirectory();
        String dir = isPath ? persistId : AccountSettings.getCurrentInstance().getCurrentDirectory(persistId);
        // An empty stored directory leaves the dialog's default start directory.
        if (dir.length() > 0) {
            dialog.setDirectory(dir);
        }
        if (defaultFile != null) {
            dialog.setFile(defaultFile.getName());
        }
        dialog.setVisible(true);
        String name = dialog.getFile();
        // Both values are read before dispose().
        String chosenDir = dialog.getDirectory();
        dialog.dispose();
        // A null file name means the dialog was cancelled, and the stored directory then stays as
        // it was.
        if (name == null) {
            return null;
        }
        if (!isPath && chosenDir != null) {
            AccountSettings.getCurrentInstance().setCurrentDirectory(persistId, chosenDir);
        }
        if (log.isDebugEnabled()) {
            log.debug(persistId + ": chose " + name + " in " + chosenDir);
        }
        // For example, directory "/tmp/" and name "a.txt" give "/tmp/a.txt"; with no directory the
        // name is relative to the working directory.
        return (chosenDir == null) ? new File(name) : new File(chosenDir, name);
    }
}
