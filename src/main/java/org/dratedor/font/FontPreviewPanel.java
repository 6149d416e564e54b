/*
 * A titled panel that paints an optional heading and three sample lines in a chosen font and
 * colours, optionally inside an always-scrolling pane. The setters store the value and repaint the
 * inner panel.
 */
package org.dratedor.font;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.util.StringTokenizer;

import org.dratedor.gui.TitleBevelPanel;
import org.dratedor.util.ResourceManager;

/**
 * Panel previewing a font and colours with sample text.
 */
public class FontPreviewPanel extends TitleBevelPanel {
	private static final ResourceManager rm = ResourceManager.current();
	
	private static final String[] txt;
	
	static {
		// The first three newline-separated lines of the resource text become the samples; if
		// there are fewer than three, nextToken throws while the class loads.
		StringTokenizer tok = new StringTokenizer(rm.getString("alphabet.numbers"), "\n");
		txt = new String[]{ tok.nextToken(), tok.nextToken(), tok.nextToken() };
	}
	
	private Panel previewPanel;
	private String fontHeading;
	
	private Font font;
	private Color bg, fg;

	public FontPreviewPanel(boolean scrollbars) {
		super(rm.getString("font.prev"));
		init(scrollbars);
	}
	
	public FontPreviewPanel(String heading, boolean scrollbars) {
		super(rm.getString("font.prev"));
		this.fontHeading = heading;
		init(scrollbars);
	}
	
	private void init(boolean scrollbars) {
		// The pane exists only when scrollbars are requested, and it is used only in that branch
		// below.
		ScrollPane pane = scrollbars ? new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS) : null;
		previewPanel = new Panel() {
			public void paint(Graphics g) {
				// With no preview font set, the Graphics keeps the panel's own font.
				if(font != null) g.setFont(font);
				g.setColor(bg);
				g.fillRect(0, 0, this.getSize().width, this.getSize().height);
				g.setColor(fg);
				FontMetrics fm = g.getFontMetrics();
				int height = fm.getHeight();
				// Line n has its baseline at n times the font height. With height 15 and a
				// heading, the heading sits at 15 and the samples at 30, 45 and 60; without a
				// heading, the samples sit at 15, 30 and 45.
				int offset = 1;
				if(fontHeading != null) {
					g.drawString(fontHeading, 5, height);
					offset ++;
				}
				for(int i = 0; i < txt.length; i ++)
					g.drawString(txt[i], 5, (i + offset) * height);
			}

			public Dimension getMinimumSize() { return getPreferredSize(); }

			public Dimension getPreferredSize() {
				Font font = FontPreviewPanel.this.font;
				if(font == null) font = getFont();
				FontMetrics fm = getFontMetrics(font);
				int height = fm.getHeight();
				// Width fits 27 'W' characters and height fits six lines, enough for the heading
				// plus three samples with spare room.
				return new Dimension(fm.charWidth('W') * 27, height * 6);
			}
		};
		setLayout(new GridLayout());
		if(scrollbars) {
			pane.add(previewPanel);
			this.add(pane);
		} else {
			this.add(previewPanel);
		}
	}
	
	public void setPreviewFont(Font newFont) {
		this.font = newFont;
		if(previewPanel != null) previewPanel.repaint();
	}
	
	public Font getPreviewFont() { return font; }
	
	public void setHeading(String heading) {
		this.fontHeading = heading;
		// No null check is needed here, because every constructor runs init, which sets
		// previewPanel.
		previewPanel.repaint();
	}
	
	public void setPreviewBackground(Color c) {
		this.bg = c;
		if(previewPanel != null) previewPanel.repaint();
	}
	
	public void setPreviewForeground(Color c) {
		this.fg = c;		
		if(previewPanel != null) previewPanel.repaint();
	}
	
	public Color getPreviewBackground() { return bg; }
	
	public Color getPreviewForeground() { return fg; }
}
