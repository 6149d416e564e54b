package org.dratedor.gui;

import dalviro.mailer.PictureWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import org.apache.log4j.Logger;
import org.dratedor.util.Util;
import org.dratedor.util.Version;

/*
 * LogoCanvas shows the logo with the version and scrolls the credits over it.
 */

public class LogoCanvas
        extends PictureWindow
        implements Runnable {

    private static Logger log = Logger.getLogger(LogoCanvas.class.getName());

    /**
     * renderLines draws rows 0 to SCROLLABLE_LINES inclusive (six rows) into a buffer only four
     * lines tall. Rows outside the buffer are clipped.
     */
    private static final int SCROLLABLE_LINES = 5;
    private final int speed = 80;

    private final int xpos = 0; // x coord of console screen
    private final int ypos = 0; // y coord of console screen

    private final int lineSpacing = 1;
    private final int offset = 1;

    private final int x = 8;   // x, y initial position for static version
    private final int y = 105;

    private final int width = 280;  // separate size for graphic buffer
    private int height;
    private int frame;
    private int fontHeight;
    private int lineFrame = -1;

    private boolean firstPaint = true;
    private boolean firstLine = true;
    private boolean animationMode;
    private boolean running;
    private boolean paused;
    private boolean newLine;

    // Various fonts...
    private Font textFont;
    private Font boldFont;
    private Font boldFontLarge;

    private Color foregroundColor = Color.black;

    private Graphics bufferGraphics;
    private Image bufferImage;

    /**
     * Together with lineFrame = -1, this makes the first renderLines wrap the index to 0 and start
     * the scroll below the buffer. That holds while disclaimers has at most 1000 entries.
     */
    private int currentIndex = 1000;

    private int xstart = 160;  // coords to place credit area on BG image...
    private int ystart = 220;

    // need to store image because used in other image operations
    private Image image;

    private Thread myThread;

    private static final String[] disclaimers = {
            "",
            "",
            "",
            "",
            "",
            "                Dratedor Mailer",
            "Copyright © 1999-2019 mailer.example",
            "All rights reserved. Originally based",
            "on JStreet Mailer by Dalviro, Inc.",

            "",
            "                   Contributors",
            "",
            "Alex Green - alex@mailer.example",
            "Sam Brooks - sam@mailer.example",

            "",
            "               Previous Contributors",
            "Pat Lee - pat@mailer.example",
            "Chris Dale - chris@mailer.example",
            "Jordan Fox - jordan@mailer.example",
            "Morgan Hale - morgan@mailer.example",
            "Taylor Reed - taylor@mailer.example",
            "Casey Stone - casey@mailer.example",

            "",
            "       Our dear valued testers",
            "",
            "Robin Vale",
            "Drew Lane",
            "Kim Ward",
            "JamieR",
            "Lee Carter",
            "Quinn Hart",

            "",
            "Portions may be Copyright by Oracle",
            "PGP support from Bouncy Castle",
            "Sentry Spelling Checker Engine",
            "Copyright 2000 Wintertree",
            "Software Inc.",

            "",
            "All trademarks and ownerships",
            "are acknowledged.",

            "",

            "",

            " Thank you for using Dratedor!",

            "",
            "",
            ""
    };

    public LogoCanvas() {
        super(false);
        setShrink(false);
        setStretch(false);
        setHorizontalAlignment(1);
        textFont = new Font("Dialog", Font.PLAIN, 12);
        boldFont = new Font("Helvetica", Font.BOLD, 12);
        boldFontLarge = new Font("Helvetica", Font.BOLD, 16);
        loadImage();
    }

    private void loadImage() {
        if (getImage() == null) {
            image = null;
            try {
                image = Toolkit.getDefaultToolkit().getImage(new URL("cpath:/image/logo.jpg"));
                if (image != null) {
                    Gui.waitForImage(this, image);
                }
                setImage(image);
            } catch (Throwable t) {
                log.error("loadImage error " + t, t);
                if (log.isDebugEnabled()) {
                    log.debug("image err: " + t);
                }
            }
        }
    }

    @Override
    public int getWidth() {
        return getPreferredSize().width;
    }

    @Override
    public int getHeight() {
        return getPreferredSize().height;
    }

    // We override paint() to draw two things. First paintComponent from
    // the PictureWindow, then draw the static "console" and credits.
    //
    @Override
    public void paint(Graphics g) {
        // A full redraw happens only before animation starts, or after a resize or redraw() sets
        // firstPaint. While animating, each frame redraws only the credit buffer.
        if (!animationMode || firstPaint) {
            super.paint(g);
            firstPaint = false;

            g.setFont(boldFontLarge);
            g.setColor(Color.darkGray);

            FontMetrics tm = g.getFontMetrics();

            int newY = writeLine(g, tm, Version.getFullVersion(), x, y);

            // Setup graphic buffer. Create the buffer and draw the background pic.
            // This is only done once, before the animation thread is started.
            if (myThread == null) {

                // Position of the credits
                xstart = 4;
                ystart = newY;

                // This moves the credit area up by half the gap below the version line. For
                // example, y = 105 and newY = 127 give ystart = 116.
                ystart -= (ystart - y) / 2;

                // This must follow the ystart update, because setupBg copies the background from
                // (xstart, ystart) into the buffer and the XOR text is drawn over that copy.
                setupBg(getBufferedGraphics(g), image);

                running = true;
                // The thread is created once and myThread is never cleared, so a later paint never
                // starts a second thread.
                myThread = new Thread(this, "CreditThread");
                myThread.start();
            }
        }

        // Draw the region from 'bufferImage' that's currently visible in the viewport coming
        // off the thread that is repainting.
        renderLines(g);
        g.drawImage(bufferImage, xstart, ystart,
                xstart + width, ystart + height, 0, 0, width, height, this);
    }

    // The only requirements for update() is that it should be compatible
    // with paint(), and that it should call paint() to do actual work.
    @Override
    public void update(Graphics g) {
        // No background clear comes before a frame. During animation paint redraws only the credit
        // area, so the rest of the picture has to remain.
        paint(g);
    }

    // Scroll the credits up by one pixel, moving to the next line when a
    // full line has scrolled by, and draw the visible lines in XOR mode.
    //
    private void renderLines(Graphics g) {
        Graphics buffG = getBufferedGraphics(g);

        // In XOR mode, drawing the same string at the same spot a second time removes it. Each
        // frame moves the text up one pixel, so drawing at y + offset erases the previous frame's
        // text before it is drawn again at y.
        buffG.setXORMode(Color.white);
        buffG.setFont(textFont);

        frame--;
        lineFrame--;
        // When a full line has scrolled by, the index advances and frame jumps back by one line
        // height. Each row then lands where the row below it was, so the erasing draw still
        // matches.
        if (lineFrame <= 0) {
            lineFrame = fontHeight + offset;
            incrementCurrentIndex();
            frame += fontHeight;
            newLine = true;
        }

        for (int row = 0; row <= SCROLLABLE_LINES; row++) {
            renderLine(buffG, row);
        }

        firstLine = false;
        newLine = false;

        buffG.setPaintMode();
    }

    private void renderLine(Graphics buffG, int row) {
        // Row r sits at frame - (4 - r) * fontHeight. With fontHeight 15, row 4 is at frame, row 0
        // at frame - 60 and row 5 at frame + 15.
        int y = -(row - SCROLLABLE_LINES);
        y = frame - (y - 1) * fontHeight;
        String line = getLineForRow(row);
        // Nothing was drawn before the first frame. After a line change the bottom row holds a
        // line not drawn before. Both cases skip the erasing draw.
        if (!firstLine && !(newLine &&  row == SCROLLABLE_LINES)) {
            buffG.drawString(line, 0, y + offset);
        }
        buffG.drawString(line, 0, y);
    }

    private void incrementCurrentIndex() {
        currentIndex++;
        if (currentIndex >= disclaimers.length) {
            currentIndex = 0;
            // After the last line the list starts again from index 0, just below the bottom of the
            // buffer.
            frame = height + 1;
            lineFrame = fontHeight + 1;
        }
    }

    private String getLineForRow(int row) {
        int reqestedRow = currentIndex + row;
        // The index wraps once only, which is enough while currentIndex + SCROLLABLE_LINES stays
        // below twice the array length.
        if (reqestedRow >= disclaimers.length) {
            return disclaimers[reqestedRow - disclaimers.length];
        } else {
            return disclaimers[reqestedRow];
        }
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        firstPaint = true;
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        firstPaint = true;
    }

    @Override
    public void resize(Dimension d) {
        // Component.setSize delegates to resize, so calling super.setSize here would loop back
        // into this class. setBounds keeps the current position.
        super.setBounds(super.getX(), super.getY(), d.width, d.height);
        firstPaint = true;
    }

    @Override
    public void resize(int w, int h) {
        super.setBounds(super.getX(), super.getY(), w, h);
        firstPaint = true;
    }

    public void redraw() {
        firstPaint = true;
    }

    // Lazily creates the off-screen buffer sized for the credit lines
    private Graphics getBufferedGraphics(Graphics g) {
        if (bufferGraphics == null) {
            g.setFont(textFont);
            FontMetrics fm = g.getFontMetrics(textFont);
            fontHeight = fm.getMaxAscent() + fm.getMaxDescent() + fm.getLeading();

            // The buffer holds four line heights, e.g. 60 pixels for a fontHeight of 15.
            height = fontHeight * (SCROLLABLE_LINES - 1);

            // This is reached only from paint; createImage returns null while the component is not
            // displayable.
            bufferImage = createImage(width, height);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(textFont);
        }
        return bufferGraphics;
    }

    private void setupBg(Graphics g, Image image) {
        g.drawImage(image, 0, 0, width, height,
                xstart, ystart, xstart + width, ystart + height, this);
    }

    private int writeLine(Graphics g, FontMetrics tm, String text, int x, int y) {
        g.drawString(text, x, y);
        // The advance is 7/6 of the font height, e.g. a height of 19 advances 22 pixels.
        y += (tm.getHeight() * 7) / 6; // line spacing
        return y;
    }

    public void pause() {
        paused = true;
    }

    public void go() {
        paused = false;
    }

    @Override
    public void run() {
        // For the first three seconds animationMode stays false, so every paint redraws the whole
        // logo.
        Util.Sleep(3000);

        animationMode = true;

        while (running) {
            boolean interrupted = Util.Sleep(speed);
            if (interrupted) {
                // sleep was interrupted, stop the animation
                break;
            }
            if (!paused) {
                // While paused the loop keeps sleeping, so go() resumes without a new thread.
                repaint(1);
            }
        }
    }

    public void stop() {
        // The thread ends after its current sleep. The flag is not reset afterwards, so a stopped
        // canvas does not animate again.
        running = false;
    }

}
