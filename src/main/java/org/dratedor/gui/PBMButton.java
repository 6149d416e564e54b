/*
 * A button that records whether its colours or font were ever set, for code that reads it through
 * PBMCustomGui; any call reaching these setters raises a flag that is never cleared.
 */
package org.dratedor.gui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;

public class PBMButton extends Button implements PBMCustomGui {

    private boolean customColor;
    private boolean customFont;

    public PBMButton() throws HeadlessException {
        super();
    }

    public PBMButton(String label) throws HeadlessException {
        super(label);
    }

    @Override
    public void setBackground(Color c) {
        // Background and foreground share one flag, so setting either marks the colour as custom.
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
