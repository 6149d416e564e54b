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
        FontManager.register(this, source);
    }

    @Override
    public void show() {
        FontManager.updateWindow(this);
        super.show();
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }
}
