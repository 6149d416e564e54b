package dalviro.mailer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import org.dratedor.gui.Gui;

/**
 * A Canvas that shows a picture: tiled over the whole area, stretched to fill it, shrunk to fit
 * it, or at its own size aligned left, centred or right (0, 1, 2) at the top.
 */
public class PictureWindow extends Canvas {

    private Image image;

    /** Tile the picture over the whole canvas (wallpaper). */
    private boolean tile;

    /** Scale a picture larger than the canvas down to fit, keeping its proportions. */
    private boolean shrink;

    /** Scale the picture to exactly the canvas size. */
    private boolean stretch;

    /** 0 left, 1 centre, 2 right. */
    private int horizontalAlignment;

    public PictureWindow(boolean tile) {
        this.tile = tile;
    }

    public void setShrink(boolean shrink) {
        this.shrink = shrink;
        repaint();
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
        repaint();
    }

    public void setHorizontalAlignment(int alignment) {
        horizontalAlignment = alignment;
        repaint();
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
        // Invalidated because the preferred size follows the picture.
        invalidate();
        repaint();
    }

    /**
     * Uses getSize() rather than getWidth()/getHeight(), which subclasses override with the
     * preferred size.
     */
    @Override
    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        // Tiling wins over stretching, and both win over shrinking and alignment, which apply only
        // when the picture is drawn at its own size.
        if (tile) {
            Gui.wallPaper(this, g, image);
            return;
        }
        if (stretch) {
            Gui.stretchImage(this, g, image);
            return;
        }
        Dimension size = getSize();
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        // Width and height are -1 while the picture is still loading. Nothing is drawn then, and
        // the canvas, passed as observer, repaints as the picture arrives.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (shrink && (w > size.width || h > size.height)) {
            // Keeps the proportions. A 400 by 200 picture in a 200 by 200 canvas gets scale
            // min(0.5, 1.0) = 0.5 and is drawn 200 by 100.
            double scale = Math.min((double) size.width / w, (double) size.height / h);
            w = (int) (w * scale);
            h = (int) (h * scale);
        }
        int x = 0;
        if (horizontalAlignment == 1) {
            // A picture wider than the canvas gets a negative x and is cut equally on both sides.
            // Right alignment cuts only its left side.
            x = (size.width - w) / 2;
        } else if (horizontalAlignment == 2) {
            x = size.width - w;
        }
        g.drawImage(image, x, 0, w, h, this);
    }

    /**
     * The picture's own size, or 1 by 1 without a loaded picture.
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
        return new Dimension(1, 1);
    }
}
