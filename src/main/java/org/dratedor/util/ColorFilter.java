/*
 * Recolors images by rescaling the red, green and blue channels of each pixel with separate
 * integer factors, leaving alpha untouched. A positive factor multiplies the channel by factor/10,
 * a negative one divides it by -factor/10, zero leaves it unchanged, and every result is capped at
 * 255.
 */
package org.dratedor.util;

import java.awt.image.RGBImageFilter;

/**
 * Filter that scales the red, green and blue channels of each pixel.
 */
public class ColorFilter extends RGBImageFilter
{
    /**
     * Per-channel factor in tenths; the sign chooses multiply or divide, and zero means no change.
     */
    private int redFilter;
    private int greenFilter;
    private int blueFilter;

    public ColorFilter(int redFactor, int greenFactor, int blueFactor)
    {
        redFilter = redFactor;
        greenFilter = greenFactor;
        blueFilter = blueFactor;
        // The result depends only on the color value, not on x or y, so RGBImageFilter may filter
        // an indexed image's color table instead of every pixel.
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int rgb)
    {
        // Red: extract, filter, and set on pixel
        int filterR = (rgb & 0x00ff0000) >> 16;
        if(redFilter != 0)
        {
            if(redFilter > 0)
            {
                filterR *= redFilter;
                // Example: channel 200 with factor 15 gives 3000/10 = 300, capped below to 255;
                // with factor -20 it gives 2000/20 = 100.
                filterR /= 10;
            }
            else
            {
                filterR *= 10;
                filterR /= -redFilter;
            }

            // With a positive factor the channel never drops below the factor itself, so channel 0
            // with factor 20 becomes 20. Green and blue below follow the same steps.
            if(filterR > 255)
            {
                filterR = 255;
            }
            else if((redFilter > 0) && (filterR < redFilter))
            {
                filterR = redFilter;
            }
        }

        // Green: extract, filter, and set on pixel
        int filterG = (rgb & 0x0000ff00) >> 8;
        if(greenFilter != 0)
        {
            if(greenFilter > 0)
            {
                filterG *= greenFilter;
                filterG /= 10;
            }
            else
            {
                filterG *= 10;
                filterG /= -greenFilter;
            }

            if(filterG > 255)
            {
                filterG = 255;
            }
            else if((greenFilter > 0) && (filterG < greenFilter))
            {
                filterG = greenFilter;
            }
        }

        // Blue: extract, filter, and set on pixel
        int filterB = rgb & 0x000000ff;
        if(blueFilter != 0)
        {
            if(blueFilter > 0)
            {
                filterB *= blueFilter;
                filterB /= 10;
            }
            else
            {
                filterB *= 10;
                filterB /= -blueFilter;
            }

            if(filterB > 255)
            {
                filterB = 255;
            }
            else if((blueFilter > 0) && (filterB < blueFilter))
            {
                filterB = blueFilter;
            }
        }

        // The alpha byte is copied from the input.
        return (rgb & 0xff000000) | (filterR << 16) | (filterG << 8) |
                filterB;
    }
}
