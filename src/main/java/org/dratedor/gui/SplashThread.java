/*
 * Shows an image in a borderless window centred on the screen, with the version string drawn over
 * it, then hides it after a wait on its own thread. The constructor does all the setup and starts
 * that thread, so creating the object is enough to show the splash. When the wait ends, run
 * disposes both the window and the owning frame.
 */
package org.dratedor.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;

import org.dratedor.util.Util;
import org.dratedor.util.Version;

/**
 * Display a small balloon window with an image
 * until it is stopped.
 */
public class SplashThread extends Frame implements Runnable {

    /**
     * Created in the constructor and cleared by run once the splash is disposed.
     */
    private transient Window window;
    private transient Thread sThrd;

    @SuppressWarnings("serial")
	public SplashThread(String imageName) {
        try {
            window = new Window(this);

            Image image = ImageTools.loadImage(imageName, this);
            if (image != null) {
                ImageCanvas canvas = new ImageCanvas(image) {
                    @Override
                    public void paint(Graphics g) {
                        super.paint(g);
                        Font boldFontLarge = new Font("Helvetica", Font.BOLD, 16);
                        g.setFont(boldFontLarge);
                        g.setColor(Color.darkGray);
                        // Redrawn on every paint at x 8, baseline 105, in the image's own
                        // coordinates.
                        g.drawString(Version.getFullVersion(), 8, 105);
                    }
                };
                window.add(canvas, BorderLayout.CENTER);
                // wait for the image to load
                Gui.waitForImage(this, image);
            }
            Dimension scrSize = getToolkit().getScreenSize();
            int imgWidth = image.getWidth(this);
            int imgHeight = image.getHeight(this);
            // Centres the window, e.g. a 1024x768 screen and a 400x200 image give location (312,
            // 284).
            window.setLocation(scrSize.width/2 - imgWidth/2, scrSize.height/2 - imgHeight/2);
            window.setSize(imgWidth, imgHeight);
        } catch (Exception e) {
            System.err.println("<init> error "+e);
        }
        // Started even if the setup above failed and only printed an error.
        sThrd = new Thread(this, "Splash");
        sThrd.start();
    }

    public void run() {

        window.setVisible(true);
        window.toFront();
        window.requestFocus();

        Util.Sleep(30000L);
        window.dispose();
        removeAll();
        window = null;
        sThrd = null;
        dispose();
    }


	/**
	 * Once run has finished, sThrd is null and this does nothing.
	 */
	public void stop() {
        if (sThrd != null) {
            sThrd.interrupt();
        }
    }
}
