package org.dratedor.gui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A Canvas that shows one image at its natural size, drawn from the top left corner. The image
 * may still be loading: the canvas repaints and lays its parent out again once the size is known.
 */
public class ImageCanvas extends Canvas {

    private Image image;

    public ImageCanvas(Image image) {
        this.image = image;
    }

    @Override
    public void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, 0, 0, this);
        }
    }

    /**
     * The image size, or 1 by 1 while it is not known yet.
     */
    @Override
    public Dimension getPreferredSize() {
        if (image != null) {
            int w = image.getWidth(this);
            int h = image.getHeight(this);
            if (w > 0 && h > 0) {
                return new Dimension(w, h);
            }
        }
        // Image.getWidth and getHeight give -1 while the size is still unknown; this observer is
        // then called back through imageUpdate.
        return new Dimension(1, 1);
    }

    /**
     * The minimum equals the preferred size, so a layout never squeezes the canvas smaller than
     * the image.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Once width and height have arrived, the parent is laid out again for the new preferred size.
     */
    @Override
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
            // Marks the cached size stale, so the parent's validate asks getPreferredSize again.
            invalidate();
            if (getParent() != null) {
                getParent().validate();
            }
        }
        // The inherited imageUpdate repaints and tells whether more updates are wanted, so the
        // callbacks continue until the image is complete.
        return super.imageUpdate(img, flags, x, y, w, h);
    }
}
