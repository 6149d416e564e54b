package org.dratedor.dialogs;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JColorChooser;

/**
 * Asks the user for one colour. The constructor shows the modal colour dialog of Swing
 * (JColorChooser) and returns when it is closed.
 */
public class ColorChooser {
    private final Color chosenColor;

    public ColorChooser(Frame parent, String title, Color initial) {
        // Blocks until the dialog is closed. Cancel or closing the window gives null, which isOK
        // reports as false.
        chosenColor = JColorChooser.showDialog(parent, title, initial);
    }

    /**
     * True when the user chose a colour with OK.
     */
    public boolean isOK() {
        return chosenColor != null;
    }

    public Color getChosenColor() {
        return chosenColor;
    }
}
