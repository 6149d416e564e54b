/*
 * Draws a row of status lights, each a text label over a 16-pixel button image picked by colour
 * from five images loaded at construction. Lights get ids in the order they are added. A colour
 * change queues that id and requests a repaint. update then draws only the queued lights, while a
 * direct paint call redraws them all. The preferred size is derived from the label widths.
 */
package org.dratedor.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Vector;

/**
 * Status Display is a row of coloured buttons with text.The user provides the text.
 * The buttons must have text, and can be any of the five colours.
 * The text is at the top and the button below. 
 */
public class StatusDisplay extends Panel {

    private static class Item {
        String text;
        int colour;
    }

    public static final int RED = 1;
    public static final int GREEN = 2;
    public static final int GRAY = 3;
    public static final int BLUE = 4;
    public static final int YELLOW = 5;

    private final static int BUTTON_WIDTH = 16;
    /**
     * Indexed by colour minus one, so this order must match the RED to YELLOW constants.
     */
    private final String[] buttonFile = {
        "cpath:/image/btnred.gif",
        "cpath:/image/btngreen.gif",
        "cpath:/image/btngray.gif",
        "cpath:/image/btnblue.gif",
        "cpath:/image/btnyello.gif"};
    private Image[] button;
    /**
     * Integer ids of lights changed since the last paint; a light changed twice is queued twice.
     */
    private Vector needsRepainting;
    private boolean partialPaint;

    private Vector leds;

    private void loadButtons() {
        button = new Image[buttonFile.length];
        for (int i = 0; i < buttonFile.length; i++) {
            button[i] = ImageTools.loadImage(buttonFile[i], this);
        }
    }

    public StatusDisplay() {
        setLayout(new FlowLayout());
        leds = new Vector();
        loadButtons();
        needsRepainting = new Vector();
    }

    @Override
	public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    @Override
	public Dimension getMinimumSize() {
        // For example, labels 30 and 10 pixels wide give 2 + 31 + 17 = 50, and a width of 58 once
        // the 8 is added.
        int w = 2;
        FontMetrics fm = getFontMetrics(getFont());
        Item led;
        int tw;
        for (int i = 0; i < leds.size(); i++) {
            led = (Item) leds.elementAt(i);
            tw = fm.stringWidth(led.text);
            if (tw > BUTTON_WIDTH) {
                w += tw + 1;
            } else {
                w += BUTTON_WIDTH + 1;
            }
        }
        return new Dimension(w + 8, fm.getHeight() + BUTTON_WIDTH + 2);
    }

    public int addLed(String name, int colour) {
        Item item = new Item();
        item.text = name;
        item.colour = colour;
        leds.addElement(item);
        // Nothing removes lights, so a returned id stays valid for setLedColour(int, int).
        return leds.size() - 1;
    }

    public int addLed(String name) {
        return addLed(name, GRAY);
    }

    /**
     * The first light whose text matches wins; an unknown name throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setLedColour(String name, int colour) {
        for (int i = 0; i < leds.size(); i++) {
            Item led = (Item) leds.elementAt(i);
            if (led.text.equals(name)) {
                setLedColour(i, colour);
                return;
            }
        }
        throw new ArrayIndexOutOfBoundsException("invalid led:" + name);
    }

    public void setLedColour(int id, int colour) {
        // The range check keeps the colour minus one a valid index into the button images.
        if ((colour < RED) || (colour > YELLOW)) {
            throw new IllegalArgumentException("colour must be RED, GREEN, GRAY, BLUE or YELLOW");
        }
        Item item = (Item) leds.elementAt(id);
        if (item.colour != colour) {
            item.colour = colour;
            // Only changed LEDs are queued. The next update draws just those, unless the queue is
            // empty.
            needsRepainting.addElement(Integer.valueOf(id));
            repaint();
        }
    }

    @Override
	public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics(g.getFont());
        Color bg = getBackground();
        // Baseline for the labels; each button is drawn 2 pixels below it.
        int y = fm.getHeight() - fm.getDescent();
        int i;
        if (partialPaint && needsRepainting.size() > 0) {
            while (needsRepainting.size() > 0) {
                i = ((Integer) needsRepainting.elementAt(0)).intValue();
                needsRepainting.removeElementAt(0);
                paintItem(g, i, fm, bg, y);
            }

        } else {
            // A full redraw covers every queued light, so the queue is emptied first.
            needsRepainting.removeAllElements();
            for (i = 0; i < leds.size(); i++) {
                paintItem(g, i, fm, bg, y);
            }
        }
    }

    private void paintItem(Graphics g, int i, FontMetrics fm, Color bg, int y) {
        Item item = (Item) leds.elementAt(i);
        int sw = fm.stringWidth(item.text);
        int w = Math.max(sw, BUTTON_WIDTH);
        // Each slot is the wider of its text or the button, plus 1-pixel spacing, as in
        // getMinimumSize.
        int x = 1;
        for (int j = 0; j < i; j++) {
            x += Math.max(fm.stringWidth(((Item) leds.elementAt(j)).text), BUTTON_WIDTH) + 1;
        }
        // Text and button are both centred in the slot, e.g. a 30-pixel label puts the button (30
        // - 16) / 2 = 7 pixels in.
        g.drawString(item.text, x + (w - sw) / 2, y);
        // Transparent parts of the image are filled with the panel background, which covers
        // whatever was drawn there before.
        g.drawImage(this.button[item.colour - 1], x + (w - BUTTON_WIDTH) / 2, y + 2, BUTTON_WIDTH, BUTTON_WIDTH, bg, null);
    }

    @Override
	public void update(Graphics g) {
        // Replaces the default clear-then-paint; the finally block resets the flag so a later
        // direct paint still does a full redraw.
        partialPaint = true;
        try {
            paint(g);
        } finally {
            partialPaint = false;
        }
    }
}
