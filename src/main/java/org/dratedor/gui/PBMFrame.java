package org.dratedor.gui;

import java.awt.Frame;
import java.awt.Graphics;

import org.dratedor.font.FontManager;

/**
 * This is an extension of the standard AWT Frame class which allows
 * font and color management to be provided for all child components.
 */
public class PBMFrame extends Frame {

    public PBMFrame(int source) {
        this("", source);
    }

    public PBMFrame(String title, int source) {
        super(title);
        // The source is passed to FontManager unchanged.
        FontManager.register(this, source);
    }

    @Override
    public void show() {
        // Fonts are reapplied before each show, as in PBMDialog.
        FontManager.updateWindow(this);
        super.show();
    }

    // Fonts are also applied before the peers are made (pack or show): an X11 TextArea peer loops
    // in setFont until the stack overflows when its container's font changes after it was made.
    @Override
    public void addNotify() {
        FontManager.updateWindow(this);
        super.addNotify();
    }

    @Override
    public void update(Graphics g) {
        // Paints without clearing the background first.
        paint(g);
    }
}
