/*
 * Shows a modal about box whose only content is a LogoCanvas, sized per platform and centred. The
 * canvas is redrawn when the dialog gains focus, moves or is activated, runs while the window is
 * active and pauses when it is deactivated. A key press followed by its release, or closing the
 * window, stops the canvas and disposes the dialog through actionPerformed or processWindowEvent.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import org.dratedor.gui.Gui;
import org.dratedor.gui.LogoCanvas;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Util;

public class AboutDialog extends Dialog implements ActionListener, KeyListener
{
	private boolean keyPressed;
	private Panel panel;
	private Button okButton;
	private LogoCanvas canvas;

	public AboutDialog(Frame parent)
	{
		super(parent, true);

		setTitle(ResourceManager.current().getString("about.title"));
		initDialog();
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		int ht;
		// Height adds part of the parent's top inset per platform: a 22-pixel inset gives 422 on
		// OS X, and a 30-pixel inset gives 415 on other non-Linux systems.
		if (Util.isLinux())
		{
			ht = 400;
		}
		else if (Util.isOSx())
		{
			ht = parent.getInsets().top + 400;
		}
		else
		{
			ht = (parent.getInsets().top/2) + 400;
		}
		setSize(520, ht);
		setResizable(false);
		Gui.centerDialog(this, null);

		addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				if (!e.isTemporary())
				{
					canvas.redraw();
				}
			}
		});

		addComponentListener(new ComponentAdapter()
		{
			public void componentMoved(ComponentEvent e)
			{
				canvas.redraw();
			}
		});
	}

	private void initDialog()
	{
		canvas = new LogoCanvas();
		// Keys are heard on both the canvas and the dialog, so whichever has focus can close it.
		canvas.addKeyListener(this);
		addKeyListener(this);
		setLayout(new BorderLayout());
		add("Center", canvas);

		invalidate();
	}

	public void keyPressed(KeyEvent e)
	{
		keyPressed = true;
	}
	
	public void keyReleased(KeyEvent e)
	{
		// The flag lets a release close the dialog only if its press also reached this dialog, so
		// a key still held when the dialog opened does not dismiss it at once.
		if (keyPressed)
		{
			keyPressed = false;
			ActionEvent ae = new ActionEvent(canvas, ActionEvent.ACTION_PERFORMED, "");
			actionPerformed(ae);
		}
	}

	public void keyTyped(KeyEvent e) { }

	public void closeWindow()
	{
		if (canvas != null)
		{
			canvas.stop();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == canvas)
		{
			closeWindow();
			dispose();
		}
	}

	/**
	 * Closing, activated and deactivated events are handled here and not passed to super, so
	 * registered window listeners do not receive them.
	 */
	public void processWindowEvent(WindowEvent evt)
	{
		if (evt.getID() == WindowEvent.WINDOW_CLOSING)
		{
			closeWindow();
			dispose();
		}
		else if (evt.getID() == WindowEvent.WINDOW_ACTIVATED)
		{
			canvas.redraw();
            canvas.go();
		}
		else if (evt.getID() == WindowEvent.WINDOW_DEACTIVATED)
		{
			canvas.pause();
		}
		else
		{
			super.processWindowEvent(evt);
		}
	}
}
