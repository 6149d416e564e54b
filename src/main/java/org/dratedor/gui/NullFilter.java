package org.dratedor.gui;

import java.awt.image.RGBImageFilter;

/**
 * This class provides Image filter that does nothing
 *
 */
public class NullFilter extends RGBImageFilter {
    public NullFilter() {
        super();
        // Position is ignored, so palettes can be filtered directly.
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        // Identity: every pixel is returned unchanged.
        return rgb;
    }
}
