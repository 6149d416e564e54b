/*
 * A modeless message box: a label with the message and one OK button, which run() centres on its
 * owner frame and shows, so it can run on a thread of its own. OK and the window's close box both
 * go through close(), which hands the box to the SyreVoMessageInt callback.
 */
package syrevo.spellchecker;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.gui.Gui;
import org.dratedor.util.ResourceManager;

/**
 * A message box of the SyreVo checker. Shown by run() on a thread of its own; OK hands it back to
 * the checker, which disposes it.
 */
@SuppressWarnings("serial")
public class SyreVoMessage extends Dialog implements Runnable {

    private static Logger log = Logger.getLogger(SyreVoMessage.class.getName());

    private SyreVoMessageInt cb;

    public SyreVoMessage(String title, String message, Frame parent, SyreVoMessageInt cb) {
        // The false makes the dialog modeless, so setVisible in run() returns without waiting for
        // the user.
        super(parent, title, false);
        this.cb = cb;
        add("Center", new Label(message));
        Button ok = new Button(ResourceManager.current().getString("ok"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        Panel p = new Panel();
        p.add(ok);
        add("South", p);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
    }

    public void run() {
        Gui.centerDialog(this, (Frame) getOwner());
        setVisible(true);
    }

    private void close() {
        // This class never calls dispose itself, so the box stays up until the callback closes it.
        cb.killErrorDialog(this);
    }
}
