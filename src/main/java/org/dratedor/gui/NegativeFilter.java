package org.dratedor.gui;

import java.awt.image.RGBImageFilter;

/**
 * This class provides Image filter for a negative version of the image
 *
 */
public class NegativeFilter extends RGBImageFilter {
    public NegativeFilter() {
        super();
        // The result does not depend on position, so a palette image can be filtered through its
        // colour table alone.
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        // Alpha is kept and the colour bits are inverted, e.g. 0xFF102030 becomes 0xFFEFDFCF.
        return (rgb & 0xff000000) | (~rgb & 0x00ffffff);
    }
}
