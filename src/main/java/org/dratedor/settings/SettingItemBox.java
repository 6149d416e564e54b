/*
 * Holds a box item's title, one of four style codes, a Rectangle of bounds and an AWT Panel
 * attached later, and passes flag 8192 to SettingItem.
 */
package org.dratedor.settings;

import java.awt.Panel;
import java.awt.Rectangle;

public class SettingItemBox extends SettingItem {

    public static final int STYLE_BEVEL = 0x01;      // Default style
    public static final int STYLE_TITLEBEVEL = 0x02;
    public static final int STYLE_CHISELED = 0x03;
    public static final int STYLE_ROUNDED = 0x04;

    private transient Rectangle box;
    /**
     * Null until setUIPanel is called.
     */
    private transient Panel panel;
    private transient int style;

    public SettingItemBox(SettingsPanel bean, int minx, int miny, int maxx, int maxy) {
        // Uses STYLE_BEVEL and an empty title.
        this(bean, "", SettingItemBox.STYLE_BEVEL, minx, miny, maxx, maxy);
    }

    public SettingItemBox(SettingsPanel bean, String title, int style, int minx, int miny, int maxx, int maxy) {
        super(bean, 8192);
        this.style = style;
        this.setCaption(title);
        // java.awt.Rectangle takes x, y, width and height, so maxx and maxy are stored as its
        // width and height.
        this.box = new Rectangle(minx, miny, maxx, maxy);
    }

    public Rectangle getBox() {
        return box;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public Panel getUIPanel() {
        return panel;
    }

    public void setUIPanel(Panel p) {
        panel = p;
    }
}
