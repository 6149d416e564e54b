/*
 * Canvas for the corner where a horizontal and a vertical scrollbar meet: sized to the vertical
 * bar's preferred width by the horizontal bar's preferred height, and painted solid in the current
 * color.
 */
package dalviro.mailer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Scrollbar;

class ScrollbarFiller extends Canvas {
	private Scrollbar hor;
	private Scrollbar vert;

	public ScrollbarFiller(Scrollbar hor, Scrollbar vert) {
		this.hor = hor;
		this.vert = vert;
	}

	public Dimension getMinimumSize() {
		return new Dimension(vert.getPreferredSize().width, hor.getPreferredSize().height);
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public void paint(Graphics g) {
		Rectangle r = g.getClipBounds();
		g.fillRect(r.x, r.y, r.width, r.height);
	}
}
