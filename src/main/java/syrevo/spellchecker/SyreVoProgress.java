package syrevo.spellchecker;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.gui.Gui;
import org.dratedor.util.ResourceManager;

/**
 * The progress bar of SyreVoToolkit.check. It closes itself when the progress reaches its maximum;
 * Cancel stops the check. Shown by run() on a thread of its own, it does not block.
 */
@SuppressWarnings("serial")
public class SyreVoProgress extends Dialog implements Runnable {

    private static Logger log = Logger.getLogger(SyreVoProgress.class.getName());

    private SyreVoProgressInt cb;
    private int max;
    /**
     * May exceed max; paint clamps it, so the bar never grows past its width.
     */
    private int value;
    private int x, y;
    private Canvas bar;
    /**
     * Set once the check is over, which may happen before run() gets to show the dialog.
     */
    private boolean closed;
    /**
     * Guards closed, so run() cannot show a dialog that setProgress or close has already ended on
     * another thread.
     */
    private final Object lock = new Object();

    public SyreVoProgress(Frame parent, String title, int max, int x, int y, SyreVoProgressInt cb) {
        super(parent, title, false);
        this.cb = cb;
        this.max = max;
        this.x = x;
        this.y = y;
        bar = new Canvas() {
            public void paint(Graphics g) {
                Dimension d = getSize();
                g.setColor(Color.blue);
                // Multiplies before dividing so integer division does not round to 0: width 250,
                // value 30, max 120 gives 7500 / 120 = 62 pixels.
                g.fillRect(0, 0, d.width * Math.min(value, SyreVoProgress.this.max) / SyreVoProgress.this.max,
                        d.height);
                g.setColor(Color.black);
                g.drawRect(0, 0, d.width - 1, d.height - 1);
            }

            public Dimension getPreferredSize() {
                return new Dimension(250, 20);
            }
        };
        add("Center", bar);
        Button cancel = new Button(ResourceManager.current().getString("cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        Panel p = new Panel();
        p.add(cancel);
        add("South", p);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
    }

    public void run() {
        // The lock is held across setVisible, so closing cannot slip in between the check and the
        // showing.
        synchronized (lock) {
            if (closed) {
                return;
            }
            if (x == 0 && y == 0) {
                Gui.centerDialog(this, (Frame) getOwner());
            } else {
                setLocation(x, y);
            }
            setVisible(true);
        }
    }

    /**
     * Moves the bar; at the maximum the check is over and the dialog closes.
     */
    public void setProgress(int percent) {
        value = percent;
        bar.repaint();
        // Reaching the maximum ends the dialog without setStopped, unlike Cancel: the check
        // finished normally.
        if (percent >= max) {
            synchronized (lock) {
                closed = true;
            }
            // The location is taken before dispose, for the next progress dialog.
            cb.setProgPos(getLocation());
            dispose();
        }
    }

    private void close() {
        synchronized (lock) {
            closed = true;
        }
        // Reached by both the Cancel button and the window close, and either one stops the check.
        cb.setStopped(true);
        cb.setProgPos(getLocation());
        dispose();
    }
}
