package org.dratedor.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;

import org.dratedor.font.FontManager;

/**
 * This is an extension of the standard AWT Dialog class which allows
 * font and color management to be provided for all child components.
 */
public class PBMDialog extends Dialog {

    public PBMDialog(Frame parent) {
        // The defaults are an empty title and a modeless dialog.
        this(parent, "", false);
    }

    public PBMDialog(Frame parent, boolean modal) {
        this(parent, "", modal);
    }

    public PBMDialog(Frame parent, String title) {
        this(parent, title, false);
    }

    public PBMDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        // Every PBMDialog registers with FontManager using the fixed source 2, whereas PBMFrame
        // takes its source from the caller.
        FontManager.register(this, 2);
    }

    // show obtains up to date font info from FontManager on every call.
    @Override
    public void show() {
        FontManager.updateWindow(this);
        // Fonts are reapplied before each show, so changes made while the dialog was hidden
        // appear.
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
