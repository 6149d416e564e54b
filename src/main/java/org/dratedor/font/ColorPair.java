/*
 * Holds a current background and foreground color together with a default for each. The getters
 * fall back to the default whenever the current color is null, so setting a color to null restores
 * its default. The copy constructor gives a separate pair, because the setters only replace
 * references and never alter the shared Color objects.
 */
package org.dratedor.font;

import java.awt.Color;

/*
 * Small utility class to remember the original colors and return the default
 * back.
 */
public final class ColorPair {
    private Color bgColor;
    private Color fgColor;
    private Color defaultBgColor;
    private Color defaultFgColor;
    

    public ColorPair(ColorPair cp) {
        this(cp.bgColor, cp.fgColor, cp.defaultBgColor, cp.defaultFgColor);
    }
    
    /**
     * Defaults equal the given colors; e.g. new ColorPair(white, black) then setBackground(null)
     * makes getBackground return white.
     */
    public ColorPair(Color bg, Color fg) {
        this(bg, fg, bg, fg);
    }


    public ColorPair(Color bg, Color fg, Color defBg, Color defFg) {
        this.bgColor        = bg;
        this.fgColor        = fg;
        this.defaultBgColor = defBg;
        this.defaultFgColor = defFg;
    }


    public final Color getBackground() {
        return (this.bgColor == null) ? defaultBgColor : bgColor;
    }
    

    public final Color getForeground() {
        return (this.fgColor == null) ? defaultFgColor : fgColor;
    }
    

    public final Color getDefaultBackground() {
        return defaultBgColor;
    }
    

    public final Color getDefaultForeground() {
        return defaultFgColor;
    }
    

    /**
     *  Set the background to bg; the default background is kept.
     */
    public void setBackground(Color bg) {
        this.bgColor = bg;
    }
    
    
    public void setForeground(Color fg) {
        this.fgColor = fg;
    }
    
    
    /**
     * Compares the four raw fields rather than the getter results. A pair with a null current
     * color is therefore not equal to one holding that color's default, even though both getters
     * return the same color.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ColorPair)) {
            return false;
        }
        ColorPair cp = (ColorPair) obj;
        if (compareEquals(this.bgColor, cp.bgColor) &&
            compareEquals(this.fgColor, cp.fgColor) &&
            compareEquals(this.defaultBgColor, cp.defaultBgColor) &&
            compareEquals(this.defaultFgColor, cp.defaultFgColor)) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Null-safe: two nulls match, and exactly one null never matches.
     */
    private boolean compareEquals(Color c1, Color c2) {
        if (c1 == null && c2 == null) {
            return true;
        }
        if (c1 == null || c2 == null) {
            return false;
        }
        return c1.equals(c2);
    }
    

    public String toString() {
        return "bg=" + this.bgColor + ", fg=" + this.fgColor + ", defbg=" + this.defaultBgColor + ", deffg=" + this.defaultFgColor;
    }
}
