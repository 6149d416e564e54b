/*
 * A label that, like PBMButton, raises a flag on any call to its colour or font setters so callers
 * using PBMCustomGui can detect explicit styling; the flags are never cleared once set.
 */
package org.dratedor.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Label;

public class PBMLabel2 extends Label implements PBMCustomGui {

    private boolean customColor;
    private boolean customFont;

    public PBMLabel2() throws HeadlessException {
        super();
    }

    public PBMLabel2(String label) throws HeadlessException {
        // The one-argument form fixes left alignment, the same default Label itself uses.
        super(label, Label.LEFT);
    }

    public PBMLabel2(String label, int alignment) throws HeadlessException {
        super(label, alignment);
    }

    @Override
    public void setBackground(Color c) {
        // One flag covers both background and foreground, so either setter marks the colour as
        // custom.
        customColor = true;
        super.setBackground(c);
    }

    @Override
    public void setForeground(Color c) {
        customColor = true;
        super.setForeground(c);
    }

    @Override
    public void setFont(Font f) {
        customFont = true;
        super.setFont(f);
    }

    @Override
    public boolean isCustomColor() {
        return customColor;
    }

    @Override
    public boolean isCustomFont() {
        return customFont;
    }

}
