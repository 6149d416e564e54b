package org.dratedor.gui;

import dalviro.mailer.jstreet;

import java.awt.TextField;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;

public class PBMTextField extends TextField implements KeyListener {
	public PBMTextField() {
		this("", 0);
	}

	public PBMTextField(String text) {
		this(text, text != null ? text.length() : 0);
	}
	
	public PBMTextField(int columns) {
		this("", columns);
	}
	
	public PBMTextField(String text, int columns) {
		super(text, columns);

		addKeyListener(this);

		FontManager fm = FontManager.getInstance();
		ColorPair fgbg = fm.getColors(12);
		setBackground(fgbg.getBackground());
		setForeground(fgbg.getForeground());
		this.setFont(fm.getFont(12, jstreet.profile));
	}

	private int sel_start = 0;
	private int sel_end = 0;

	public String getSelectedText() {

		sel_start = getSelectionStart();
		sel_end = getSelectionEnd();

		String all = getText();
		
		if (sel_start < 0 ) sel_start = 0;
		else if (sel_start > all.length()) sel_start = all.length();

		if (sel_end > all.length()) sel_end = all.length();
		if (sel_end < sel_start) sel_end = sel_start;

		return all.substring(sel_start, sel_end);
	}

	private boolean copy() {
		boolean ok = false;
		String str = getSelectedText();
		if (str != null) {
			StringSelection sel = new StringSelection(str);
			getToolkit().getSystemClipboard().setContents(sel, sel);
			ok = str.length() > 0;
		}
		return ok;
	}

	private void cut() {
		if (copy()) {
			int caret = getCaretPosition();
			if (caret >= (sel_end)) {
				caret -= (sel_end - sel_start);
			} else if (caret >= sel_start) { 
				caret -= (caret - sel_start);
			}
			String data = getText(); 
			setText(data.substring(0, sel_start) + data.substring(sel_end));
			setCaretPosition(caret);
		}
	}

	private void paste() {
		Transferable trans = getToolkit().getSystemClipboard().getContents(this);
		if (trans != null) {
			String str = null;
			try {
				str = (String) trans.getTransferData(DataFlavor.stringFlavor);
			}
			catch (Exception e) { ; }
			if (str != null) {
				int start = getSelectionStart();
				int end = getSelectionEnd();
				int caret = getCaretPosition();
				String data = getText(); 
				if (start >= 0 && end >= start) {
					if (caret >= end) {
						caret -= (end - start);
					} else if (caret >= start) {
						caret -= (caret - start); 
					}
					data = data.substring(0, start) + data.substring(end);
				}
				if (caret < 1) {
					data = str + data;
				}
				else if (caret >= data.length()) {
					data = data + str;
				}
				else  {
					data = data.substring(0, caret) + str + data.substring(caret);
				}

				setText(data);
				setCaretPosition(start + str.length());
			}
		}
	}

	private final int MASK_ALL = KeyEvent.CTRL_MASK |
				  		         KeyEvent.META_MASK |
						         KeyEvent.ALT_MASK  |
						         KeyEvent.SHIFT_MASK;
	
	public void keyPressed( KeyEvent e ) {
		switch (e.getModifiers() & MASK_ALL) {
			case KeyEvent.CTRL_MASK:
				switch (e.getKeyCode()) {
					case KeyEvent.VK_C:
						e.consume();
						break;
					case KeyEvent.VK_V:
						if (isEditable()) {
							e.consume();
						}
						break;
					case KeyEvent.VK_X:
						if (isEditable()) {
							e.consume();
						}
						break;
				}
				break;
		}
	}

	public void keyReleased( KeyEvent e ) {
		switch (e.getModifiers() & MASK_ALL) {
			case KeyEvent.CTRL_MASK:
				switch (e.getKeyCode()) {
					case KeyEvent.VK_C:
						e.consume();
						break;
					case KeyEvent.VK_V:
						if (isEditable()) {
							e.consume();
						}
						break;
					case KeyEvent.VK_X:
						if (isEditable()) {
							e.consume();
						}
						break;
				}
				break;
		}
	}

	public void keyTyped( KeyEvent e ) {
		switch (e.getModifiers() & MASK_ALL) {
			case KeyEvent.CTRL_MASK:
				switch (e.getKeyChar()) {
					case '\u0003':
						copy();
						e.consume();
						break;
					case '\u0016':
						if (isEditable()) {
							paste();
							e.consume();
						}
						break;
					case '\u0018':
						if (isEditable()) {
							cut();
							e.consume();
						}
						break;
				}
				break;
		}
	}

	public void addNotify() {
		super.addNotify();
		setBackground(getParent().getBackground().brighter().brighter());
	}
}
