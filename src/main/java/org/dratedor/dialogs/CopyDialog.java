package org.dratedor.dialogs;

import dalviro.mailer.FolderItem;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.gui.Gui;
import org.dratedor.gui.NewNoteListImpl;

/**
 * Progress dialog for copying or moving the selected messages of a list to a folder. The copy
 * runs on its own thread (NewNoteListImpl.copyMessages), started once the dialog is open; it
 * reports "i of n" here and stops after the current message when Stop is pressed. The dialog
 * closes itself when the copy ends.
 */
public class CopyDialog extends StandardDialog implements Runnable {
    private static Logger log = Logger.getLogger(CopyDialog.class.getName());

    private NewNoteListImpl list;
    private FolderItem dest;
    /**
     * Passed on unchanged to copyMessages; 1 moves the messages, and any other value copies them.
     */
    private int isMove;
    private Label progress;
    private int total;
    /**
     * Set on the event thread and read by the copy thread through getStop.
     */
    private volatile boolean stop;
    /**
     * WINDOW_OPENED can come more than once, so this makes the copy start only once.
     */
    private boolean started;

    /**
     * @param isMove 1 to move the messages, otherwise they are copied
     */
    public CopyDialog(NewNoteListImpl list, FolderItem dest, int isMove) {
        super(true, list.getFrame());
        this.list = list;
        this.dest = dest;
        this.isMove = isMove;
        setupDialog(rm.getString(isMove == 1 ? "moving" : "copying") + " " + dest.getName(), true);
        Gui.centerDialog(this, list.getFrame());
    }

    protected void setupDialog(Panel upperPanel) {
        upperPanel.setLayout(new GridLayout(1, 1));
        // The blanks give the label its width before the first count arrives.
        progress = new Label("                                        ", Label.CENTER);
        upperPanel.add(progress);
        createButtons(0);
    }

    protected String[] getUserButtons() {
        return new String[] {rm.getString("stop")};
    }

    /**
     * Shows the dialog; returns when the copy has ended.
     */
    public void showDialog() {
        // Blocks until the copy thread disposes the dialog in run.
        show();
    }

    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // Started only once the window is open, so the dispose in run always comes after the
        // dialog is shown.
        if (e.getID() == WindowEvent.WINDOW_OPENED && !started) {
            started = true;
            new Thread(this, "Copy messages").start();
        }
    }

    public void run() {
        try {
            list.copyMessages(this, dest, isMove);
        } catch (IOException e) {
            log.error("Copy to " + dest.getName() + " failed", e);
            new OKDialog(getFrame(), rm.getString("copy.file.error") + e.getMessage());
        } finally {
            // Disposed in finally, so showDialog returns whether the copy ends, stops or fails.
            dispose();
        }
    }

    public void setTotal(int n) {
        total = n;
    }

    public void setCurrent(int i) {
        // Called from the copy thread. setTotal must come first, or the total shows 0. For
        // example, 3 with a total of 10 shows 3, the bracketed "of" text, then 10.
        progress.setText(i + rm.getString("of.bracketed") + total);
    }

    public boolean getStop() {
        return stop;
    }

    /**
     * Stop, Escape or closing the window stops the copy after the current message.
     */
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Any action sets the flag, not only Stop. It is never reset, so each dialog serves a
        // single copy.
        stop = true;
    }
}
