/*
 * Asks the user for a folder name and creates the folder when OK is pressed. A name with no file
 * separator is created as a subdirectory of the given main directory. A name that contains a
 * separator is taken as a path: it is registered with RemoteFolderIndex, and created first if it
 * is missing and the user agrees. On success the absolute path is split into folderDir and
 * folderName and the dialog is disposed; the caller then reads ret_code, getRemote and the
 * getters. A failed attempt shows a message and leaves the dialog open for another try.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.util.ResourceManager;

public class CreateFolder extends PBMDialog
implements KeyListener, ActionListener {
    private static final ResourceManager rm = ResourceManager.current();
    private String name;
    /**
     * True only after a folder was created or registered; the dialog is disposed at that moment.
     */
    public boolean ret_code;
    /**
     * Set only on the path branch, so callers can tell an indexed folder from a subdirectory of
     * maindir.
     */
    private boolean keyPressed, remote;
    private MailerFrame parent;
    private Button okButton, cancelButton;
    private String folderName, folderDir;
    private File maindir;
    private TextField nameField;
    
    public CreateFolder(MailerFrame parent, File maindir, String title) {
        super(parent, title, true);
        this.parent = parent;
        this.maindir = maindir;
        name = "";
        initDialog();
    }
    
    private void initDialog() {
        GridBagLayout gbl = new GridBagLayout();
        // Five rows: the label and field sit in row 1, the buttons in row 3, and rows 0, 2 and 4
        // are spacers.
        int[] rh = {5,20,15,20,5};                  // row heights
        int[] cw = {5,60,5,60,5,150,5};             // column widths
        double[] rw = { 0.0,0.0,0.0,0.0,0.0,
        0.0,0.0,0.0,0.0};               // rows which can change size
        double[] cweights = { 0.0,0.0,0.0,0.0,
        0.0,0.0,0.0,0.0 };              // columns which can change size
        gbl.rowHeights = rh;
        gbl.columnWidths = cw;
        gbl.rowWeights = rw;
        gbl.columnWeights = cweights;
        GridBagConstraints c = new GridBagConstraints();
        Label l = new Label(rm.getString("folder.name"),Label.RIGHT);
        add(l);
        jstreet.reset(c);
        c.gridx = 1;
        c.gridy = 1;
        // The label spans columns 1 to 3, over both buttons, so its right edge lines up next to
        // the field in column 5.
        c.gridwidth = 3;
        gbl.setConstraints(l,c);
        nameField = new PBMTextField();
        nameField.addKeyListener(this);
        add(nameField);
        jstreet.reset(c);
        c.gridx = 5;
        c.gridy = 1;
        gbl.setConstraints(nameField, c);
        okButton = new Button(rm.getString("ok"));
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        add(okButton);
        jstreet.reset(c);
        c.gridx = 1;
        c.gridy = 3;
        gbl.setConstraints(okButton,c);
        cancelButton = new Button(rm.getString("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        add(cancelButton);
        jstreet.reset(c);
        c.gridx = 3;
        c.gridy = 3;
        gbl.setConstraints(cancelButton,c);
        // setConstraints stores each component's constraints in gbl itself, so installing the
        // layout after the adds still places them.
        setLayout(gbl);
        pack();
        setResizable(false);
        Gui.centerDialog( this, parent );
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }
    
    public String getFolderName() { return folderName; }
    public String getFolderDir() { return folderDir; }
    /**
     * Drops the last path element from folderDir, so "/home/u/mail" becomes "/home/u". folderDir
     * is null until a folder is accepted.
     */
    public String getDir() {
        String text = folderDir;
        int spot = text.lastIndexOf(File.separator);
        if( spot >= 0 )
            text = text.substring(0,spot);
        return text;
    }
    
    public void keyPressed(KeyEvent ke) {
        keyPressed = true;
    }
    
    public void keyReleased(KeyEvent e) {
        if( keyPressed ) {
            keyPressed = false;
            // Cleared before the Enter check, so any release consumes the pending press.
            if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                Object evt = okButton;
                if (e.getSource()==cancelButton)
                    evt = cancelButton;
                ActionEvent ae = new ActionEvent(evt,ActionEvent.ACTION_PERFORMED,"");
                actionPerformed(ae);
            }
        }
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getSource()==okButton) {
            File file = null;
            name = nameField.getText();
            // An empty name is rejected first, and the FAT length rule is applied only to
            // non-empty names.
            if( name.length()!=0 && validFolderName(name) ) {
                if( name.indexOf(File.separator) >= 0 ) {
                    // remote folder
                    try {
                        file = new File(name);
                        if( file.exists() ) {
                            RemoteFolderIndex findex = new RemoteFolderIndex(parent);
                            remote = true;
                            // Set before add so that an IOException from add can reset it in the
                            // catch.
                            ret_code = true;
                            findex.add(file);
                        } else {
                            // folder does not exist yet; ask whether to create it
                            YesNoDialog msgbox = new YesNoDialog(parent,
                                    rm.getString("folder.not.exist.create"));
                            // Answering no changes nothing and leaves the dialog open.
                            if( msgbox.isYes() ) {
                                if( file.mkdir() ) {
                                    RemoteFolderIndex findex = new RemoteFolderIndex(parent);
                                    remote = true;
                                    ret_code = true;
                                    findex.add(file);
                                } else {
                                    new OKDialog(parent,
                                            rm.getString("folder.cannot.create"));
                                }
                            }
                        }
                    } catch (IOException x) {
                        // Covers an IOException from the RemoteFolderIndex calls; no message is
                        // shown and the dialog stays open.
                        ret_code = false;
                    }
                } else {
                    // local folder
                    file = new File(maindir,name);
                    // An existing regular file with this name is not caught here; mkdir then fails
                    // and the "cannot create" message appears instead.
                    if (file.isDirectory()) {
                        new OKDialog(parent,
                                rm.getString("folder.exists"));
                        nameField.requestFocus();
                        ret_code = false;
                    } else {
                        if (file.mkdir())
                            ret_code = true;
                        else {
                            new OKDialog(parent,
                                    rm.getString("folder.cannot.create"));
                        }
                    }
                }
            } else {
                if( name.length()==0 )
                    new OKDialog(parent,
                            rm.getString("specify.folder.name"));
                else
                    new OKDialog(parent,
                            rm.getString("folder.name.invalid"));
                nameField.requestFocus();
                ret_code = false;
            }
            // file is non-null here, since ret_code only becomes true in branches that set it.
            if( ret_code ) {
                String dir = file.getAbsolutePath();
                // With the path "/home/u/mail/Work", folderDir becomes "/home/u/mail" and
                // folderName "Work". This local shadows the name field.
                String name = dir.substring(dir.lastIndexOf(File.separator)+1);
                folderDir = dir.substring(0,dir.lastIndexOf(File.separator));
                folderName = name;
                dispose();
            }
        } else if (e.getSource()==cancelButton) {
            dispose();
        }
    }
    
    public boolean getRemote() { return remote; }
    
    /**
     * Only checked when isFAT is true. The text after the last separator, or the whole text if
     * there is none, must be at most 8 characters. "Work" passes; "Projects2" fails.
     */
    public boolean validFolderName(String text) {
        // This local shadows the field of the same name, so the check never alters the dialog's
        // result.
        boolean ret_code = true;
        if( jstreet.Jstreet.isFAT() ) {
            // test the folder name for use on a FAT partition
            String name = null;
            int spot = text.lastIndexOf(File.separator);
            if( spot >= 0 )
                name = text.substring(spot+1);
            else
                name = text;
            if( name.length() > 8 )
                ret_code = false;
        }
        return ret_code;
    }
    
    /**
     * Closing the window disposes without touching ret_code, which keeps the result of any earlier
     * failed attempt.
     */
    public void processWindowEvent(WindowEvent evt) {
        if (evt.getID()==WindowEvent.WINDOW_CLOSING)
            dispose();
        else
            super.processWindowEvent(evt);
    }
}
