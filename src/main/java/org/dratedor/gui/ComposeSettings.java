/*
 * A modal dialog for editing a message's sent-folder text and character set. getInstance keeps one
 * shared dialog, rebuilding it only when the frame or directory changes, and clears it on each
 * call. Callers then pass the ICompose to edit to initValues, which loads the current sent text
 * and fills the charset list. OK writes both values back to that ICompose through
 * processSelection, saves the window geometry and disposes the dialog. Cancel disposes without
 * either, and closing the window saves geometry only. Geometry lives in SystemSettings and is
 * restored by initDialog.
 */
package org.dratedor.gui;

import dalviro.mailer.CharacterSet;
import dalviro.mailer.CharacterSets;
import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;

public class ComposeSettings extends PBMDialog
	implements KeyListener, ActionListener, MouseListener
{
	private static Logger log = Logger.getLogger(ComposeSettings.class.getName());
	private static final ResourceManager rm = ResourceManager.current();
	private static String baseDir;
	private static Frame currentFrame;
	private static ComposeSettings composeSettings;
	private static int version;
	public static synchronized ComposeSettings getInstance(Frame frame, String dir)
	{
		// frame and dir must not be null because equals is called on them. A different frame or
		// directory causes the dialog to be rebuilt.
		if (composeSettings == null || ! frame.equals(currentFrame) || ! dir.equals(baseDir))
		{
			// The old dialog is disposed before its replacement is built.
			if (composeSettings != null) composeSettings.dispose();
			composeSettings = new ComposeSettings(frame, jstreet.getInstance());
		}
		// These are stored after the comparison so the next call compares against this call's
		// arguments.
		baseDir = dir;
		currentFrame = frame;
		composeSettings.clear();
		Util.Sleep(200);
		return composeSettings;
	}
	private SentFolder sentFolder;
	private ChoiceList charSets;
	private ICompose compose;
	private AccountSettings profile;
	private boolean keyPressed;
	public boolean ret_code;
	protected int selection;
	private jstreet parent;
	private Frame frame;
	private Button okButton;
	private Button cancelButton;

	protected ComposeSettings(Frame frame, jstreet parent)
	{
	    super(frame, true);
	    setTitle(rm.getString("compose.settings"));
	    this.frame = frame;
		this.parent = parent;
		sentFolder = new SentFolder(true);
		// PLATFORM lets the platform choose between a drop-down and a list, and 4 lines are shown
		// if a list is used.
		charSets = new ChoiceList(4, ChoiceList.PLATFORM);
		initDialog(rm);
	}
	protected void clear()
	{
		// Emptying the charset list here means initValues must refill it before the dialog is
		// shown.
		ret_code = false;
		selection = 0;
		charSets.removeAll();
	}
	private void processSelection()
	{
		// The sent text is written back only when it has changed.
		if (sentFolder.isSentFolderChanged())
		{
			if (log.isDebugEnabled()) 
				log.debug("sentText = " + sentFolder.getEncodedSentText());
			compose.setEncodedSentText(sentFolder.getEncodedSentText());
		}
		// The selected description is cut down to its set name before the lookup.
		String set = getName(CharacterSets.parseCharSetChoice(charSets.getSelectedItem()));
		if (log.isDebugEnabled()) log.debug("parseCharSetChoice set = " + set);
		compose.setCharSet(CharacterSets.findSet(set));
		if (log.isDebugEnabled()) log.debug("CharacterSet now " + set);
	}
	/**
	 * Returns the text before the first colon, or the whole string if there is none; for example,
	 * "abc: text" gives "abc".
	 */
	private static String getName(String description)
	{
		String name = description;
		int pos = description.indexOf(':');
		if (pos >= 0) name = description.substring(0, pos);
		return name;
	}
	/**
	 * Must be called before OK is pressed, because processSelection writes to the compose object
	 * stored here.
	 */
	public void initValues(ICompose comp)
	{
		compose = comp;
		clear();
		profile = AccountSettings.getCurrentInstance();
		sentFolder.setEncodedSentText(comp.getEncodedSentText());
		if (log.isDebugEnabled())
			log.debug("getCharSet returns " + comp.getCharSet());
		CharacterSet charset = comp.getCharSet();
		// A message with no charset falls back to the default 8-bit set, which is then preselected
		// in the list.
		if (charset == null) charset = CharacterSets.getDefault8bit();
		String cs = charset.getSet();
		if (log.isDebugEnabled()) log.debug("  ... getSet() returns " + cs);
		CharacterSets.getInstance().loadCharSetChoice(charSets, cs);
	}
	/**
	 * Builds the grid: the sent panel spans columns 1 to 6 in row 0, the charset label and control
	 * sit in row 4, and OK and Cancel sit in row 6. The even rows between them act as spacers
	 * sized by rowHeights.
	 */
	public void initDialog(ResourceManager rm)
	{
		Rectangle pos = SystemSettings.getInstance().getComposeSettingsPosition();
		GridBagLayout grid = new GridBagLayout();
		GridBagConstraints con;
		int[]    rowHeights = new int[] {100,5,10,5,10,5,10,5};
		int[]    columnWidths = new int[] {5,25,5,25,5,25,20,5};
		double[] rowWeights = new double[] {0,0,0,0,0,0,0};
		double[] columnWeights = new double[] {10,10,10,10,10,10,10,10};
		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;
		con = new GridBagConstraints();
		Panel sentPanel = sentFolder.displaySentFolder(this.frame, parent, 3);
		add(sentPanel);
		jstreet.reset(con);
		con.gridx = 1;	con.gridy = 0;
		con.gridwidth = 6; con.gridheight = 1;
		// GridBagLayout.setConstraints stores a copy, so the single con object can be reused for
		// every component.
		grid.setConstraints(sentPanel, con);
		Label label = new Label(rm.getString("charset"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;	con.gridy = 4;
		con.gridwidth = 1;
		grid.setConstraints(label, con);
		add(charSets.getComponent());
		jstreet.reset(con);
		con.gridx = 3;	con.gridy = 4;
		con.gridwidth = 4;
		grid.setConstraints(charSets.getComponent(), con);
		okButton = new Button(rm.getString("ok"));
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		add(okButton);
		jstreet.reset(con);
		con.gridx = 3;	con.gridy = 6;
		grid.setConstraints(okButton, con);
		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		add(cancelButton);
		jstreet.reset(con);
		con.gridx = 5;	con.gridy = 6;
		grid.setConstraints(cancelButton, con);
		setLayout(grid);
		pack();
		// A saved position wins. Without one, the dialog is sized to 25% and centred.
		if (pos != null)
		{
			if (log.isDebugEnabled()) 
			{
				log.debug("Position set to " + pos.x + " " + pos.y);
				log.debug("Height   set to " + pos.width + " " + pos.height);
			}
			setLocation(pos.x, pos.y);
			setSize(pos.width, pos.height);
		}
		else
		{
			Dimension newSize = Gui.sizeToPercentage(0.25);
			setSize((int)newSize.getWidth(), (int)newSize.getHeight());
			Gui.centerDialog(this, currentFrame);
			if (log.isDebugEnabled()) log.debug("Position initialized");
		}
		// Needed so that processWindowEvent receives WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	public void mouseClicked(MouseEvent e)
	{
		// The equality test accepts only a plain left click with no modifier keys held.
		if (e.getModifiers() == MouseEvent.BUTTON1_MASK)
		{
			if (e.getClickCount() > 1)
			{
				ActionEvent ev = new ActionEvent(okButton, ActionEvent.ACTION_PERFORMED, "");
				actionPerformed(ev);
			}
		}
	}
	public void mousePressed(MouseEvent evt) {}
	public void mouseReleased(MouseEvent evt) {}
	public void mouseEntered(MouseEvent evt) {}
	public void mouseExited(MouseEvent evt) {}
	public void keyPressed(KeyEvent evt)
	{
		// The flag makes keyReleased act only on a key whose press was also seen by this listener.
		keyPressed = true;
	}
	public void keyReleased(KeyEvent e)
	{
		if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			Object evt = okButton;
			// Enter on Cancel cancels; Enter on any other source acts as OK.
			if (e.getSource() == cancelButton) evt = cancelButton;
			ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
			actionPerformed(ae);
		}
		keyPressed = false;
	}
	public void keyTyped(KeyEvent evt)
	{
	}
	public void actionPerformed(ActionEvent e)
	{
		// On OK the values are applied first, then the geometry is saved before the dialog is
		// disposed.
		if (e.getSource() == okButton)
		{
			processSelection();
			savePosition();
			Close(true);
		}
		else if (e.getSource() == cancelButton)
		{
			Close();
		}
	}

	public void processWindowEvent(WindowEvent evt)
	{
		if (evt.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// Closing the window keeps the geometry but does not apply the edited values.
			Close(true);
		}
		else super.processWindowEvent(evt);
	}
	private void Close()
	{
		Close(false);
	}
	private void Close(boolean saveWindowPosition)
	{
		if (saveWindowPosition) savePosition();
		dispose();
	}
	/**
	 * Stores the current location and size so that the next initDialog reopens the dialog in the
	 * same place.
	 */
	void savePosition()
	{
		Point p = getLocation();
		Dimension d = getSize();
		SystemSettings.getInstance().setComposeSettingsPosition(p.x, p.y, d.width, d.height);
	}
}
