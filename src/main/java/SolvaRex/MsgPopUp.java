/*
 * Shows a one-line text pop-up in a borderless window owned by a parent frame or window. setText
 * stores the text and a position, clamping negative coordinates to zero, then asks for a repaint.
 * paint then measures the text and pulls the position back so the box fits inside the parent's
 * bounds and the screen. It moves the window there with setBounds and draws the fill, a bevelled
 * edge and the text. The overridden color setters keep the colors in fields so that paint draws
 * with them.
 */
package SolvaRex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * This class implements a borderless pop-up window which
 * can be used to show tooltip text at a given screen position.
 */
public class MsgPopUp extends Window
{
	/**
	 * The screen size, used to keep the pop-up on screen
	 */
   private static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();


	/**
	 * The text that is passed to this component to display.
	 */
   private String text;

	/**
	 * The parent container the pop-up is kept inside of.
	 */
   private Container parent;
   /**
    * Colors paint draws with; init sets the defaults to a white fill and black text.
    */
   private Color background;
   private Color foreground;
   private Color border;


	/**
	 * The text font.
	 */
   private Font font;
   /**
    * Requested text position, used by paint as screen coordinates for setBounds; paint may move it
    * left or up to keep the box visible.
    */
   private int xpos;
   private int ypos;


	public MsgPopUp(Frame parent)
	{
		super(parent);
     	init(parent,"", false);
	}

	public MsgPopUp(Window parent)
	{
		super(parent);
     	init(parent,"", false);
	}

	public MsgPopUp(Frame parent, String title)
	{
		super(parent);
     	init(parent,title, false);
	}

	public MsgPopUp(Window parent, String title)
	{
		super(parent);
     	init(parent,title, false);
	}


	public MsgPopUp(Frame parent, String title, boolean modal)
	{
		super(parent);
     	init(parent,title, modal);
	}

	public MsgPopUp(Window parent, String title, boolean modal)
	{
		super(parent);
     	init(parent,title, modal);
	}


   	public final int getDisplayHeight()
	{
		if (font != null)
		{
			FontMetrics metrics = getFontMetrics(font);
			// Line height plus 6 pixels of padding; with no font a fixed 17 is returned.
			return(metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading() + 6);
   	}
   	return( 17 );
	}

   public final FontMetrics getFontMetrics()
   {
   	// Measures with the toolkit using the field font, so it follows setTextFont rather than the
   	// window's own font.
   	return(getToolkit().getFontMetrics(getTextFont()));
   }

   @Override
   public Dimension getMinimumSize()
	{
		if ((font != null) && (text != null))
		{
			FontMetrics metrics = getFontMetrics(font);
			int height =  metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();
			// Adds 8 pixels of width and 6 of height around the text; without a font or text it
			// returns 10 by 17.
			return (new Dimension(metrics.stringWidth(text) + 8, height + 6));
		}
		return (new Dimension(10, 17));
	}

	@Override
   public Dimension getPreferredSize()
   {
   	return(getMinimumSize());
   }

	public final String getText()
	{
		return( text );
	}

	public final Font getTextFont()
	{
		return( font );
	}

	private void init(Container parent, String title, boolean modal)
	{
		if (parent == null)
		{
			throw new IllegalArgumentException("null parent frame");
		}
		this.parent = parent;
		text = title;


		border = Color.gray;
		background = Color.white;
		foreground = Color.black;

		font = parent.getFont();
		if (font != null)
		{
			setFont(font);
		}
	}


	@Override
	public final void setBackground(Color color)
	{
		background = color;
		super.setBackground(color);
	}


	@Override
	public final void setForeground(Color color)
	{
		foreground = color;
		super.setForeground(color);
	}


	/**
	 * Only stores the values; the repaint leads to paint, which places the window.
	 */
	public final void setText(String newText, int x, int y)
	{
		xpos = x;
		if (xpos < 0)
		{
				xpos = 0;
		}

		ypos = y;
		if (ypos < 0)
		{
			ypos = 0;
		}

		text = newText;
		repaint();
	}


	/**
	 * Sets only the font paint measures and draws with; the window's own font is not changed.
	 */
	public final void setTextFont(Font newFont)
	{
		font = newFont;
	}




	/**
	 * This method displays the pop-up at the
	 * pre-selected x-y position, kept inside the parent
	 * and the screen.
	 */
	@Override
	public void paint(Graphics g)
	{
		FontMetrics fm;
		// When no text font is set, the parent's font is used for measuring.
		fm = g.getFontMetrics((font == null) ? (parent.getFont()):(font));
		int baseline = fm.getAscent();
		int boundx = fm.stringWidth(text);
		// The width of one "W" is added as horizontal padding around the text.
		boundx += fm.stringWidth("W");

		int boundy = fm.getHeight() + 2;

		Point frameLocation = parent.getLocation();
		Dimension frameSize = parent.getSize();

   	// Example: a parent at x 100 with width 400 ends at 500; with xpos 450 and boundx 80, xdiff is
   	// 30 and xpos becomes 420.
   	int xdiff = xpos + boundx - (frameLocation.x + frameSize.width);
   	if (xdiff >= 0)
	   {
   		xpos -= xdiff;
	   }
   	int ydiff = ypos + boundy - (frameLocation.y + frameSize.height);
	   if (ydiff >= 0)
   	{
			ypos -= ydiff;
		}

	   // The screen check runs after the parent check, so the screen limit wins when the two
	   // disagree.
	   xdiff = xpos + boundx - screenSize.width;
   	if (xdiff >= 0)
	   {
   		xpos -= xdiff;
	   }
   	ydiff = ypos + boundy - screenSize.height;
	   if (ydiff >= 0)
   	{
			ypos -= ydiff;
		}


		// Shifting the window 4 left and 1 up cancels the text offsets below, so the text starts
		// at the requested point.
		setBounds(xpos - 4, ypos - 1, boundx, boundy);
		g.setColor(background);
		g.fillRect(0, 0, boundx, boundy);
		// Light top and left edges with dark bottom and right edges give a raised look.
		g.setColor(Color.WHITE);
		g.drawLine(0, boundy - 1, 0, 0);
		g.drawLine(0, 0, boundx - 1, 0);
		g.setColor(Color.DARK_GRAY);
		g.drawLine(boundx - 1, boundy - 1, boundx - 1, 0);
		g.drawLine(0, boundy - 1, boundx - 1, boundy - 1);
		g.setColor(foreground);
		g.drawString(text, 4, baseline + 1);
	}

	/**
	 * This method redraws the component.  Includes a call to paint.
	 *
	 * @param g The graphics context to redraw in.
	 */
	@Override
	public void update(Graphics g)
	{
		// The background is not cleared first, because paint fills the whole box itself.
		paint(g);
	}
}
