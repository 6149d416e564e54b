package org.dratedor.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.apache.log4j.Logger;

/**
 * A <code>TextFieldInt</code> is a <code>TextField</code> that only allows the 
 * entry of digits in the range {-2^31, 0, ..., +2^31-1} aka {Integer.MIN_VALUE 
 * to Integer.MAX_VALUE}.
 */
public class TextFieldInt extends PBMTextField implements KeyListener {
	private static Logger log = Logger.getLogger(TextFieldInt.class.getName());	
	
	/**
	 * The internal value of this object.
	 **/
	private int nValue;
	
	public TextFieldInt() {
		this(0, 0);
	}
	
	/**
	 * Constructs a new <code>TextFieldInt</code> with the given number 
	 * initially displayed.
	 * @param	value	the int digits to be displayed initially in this 
	 * <code>TextFieldInt</code>.
	 */
	public TextFieldInt(int value) {
		this(value, String.valueOf(value).length());
	}

	/**
	 * Constructs a new <code>TextFieldInt</code> initially containing 
	 * the string representation of the given number and which has the given 
	 * number of columns (characters of the font's average width).  If the 
	 * number of columns is negative, then it is assigned 0.
	 * @param	value	the int digits to be displayed initially in this 
	 * <code>TextFieldInt</code>.
	 * @param	columns	the number of columns to use in this 
	 * <code>TextFieldInt</code>.
	 */
	public TextFieldInt(int value, int columns) {
		// Integer.MIN_VALUE is shown as an empty field rather than as its digits.
		super((value == Integer.MIN_VALUE) ? "" : String.valueOf(value), (columns >= 0) ? columns : 0);
		addKeyListener(this);
	}

	/**
	 * Constructs a new <code>TextFieldInt</code> initially containing 
	 * the string representation of the given number.  The number of columns is 
	 * assigned automatically based on how many characters it takes to display 
	 * the number.
	 * @param	text	the int digits to be displayed initially in this 
	 * <code>TextFieldInt</code>.
	 */
	public TextFieldInt(String text) {
		this(text, (text != null) ? text.length() : 0);
	}

	/**
	 * Constructs a new <code>TextFieldInt</code> initially containing 
	 * the string representation of the given number and which has the given 
	 * number of columns (characters of the font's average width).
	 * @param	text	the digits to be displayed initially in this 
	 * <code>TextFieldInt</code>.
	 * @param	columns	the number of columns to use in this 
	 * <code>TextFieldInt</code>.
	 */
	public TextFieldInt(String text, int columns) {
		super(text, (columns >= 0) ? columns : 0);
		addKeyListener(this);
		// Validates the initial text; text that does not parse is replaced with "0".
		getInt();
	}

	/**
	 * Returns the value represented by the digits in the text field.
	 * @return	the int value of the text field.
	 */
	public final int getInt() {	
		// Non-numeric or empty text resets both the value and the displayed text to 0.
		try	{
			nValue = (getText() == null) ? 0 : Integer.parseInt(getText());
		} catch (Exception e) {
			nValue = 0;
			setText("0");
		}
		return nValue;
	}
	
	/**
	 * Renders the digits in this <code>TextFieldInt</code> invalid and 
	 * replaces them with the given number.
	 */
	public void setText(int value) {
		nValue = value;
		super.setText(String.valueOf(nValue));
	}

	/**
	 * Renders the digits in this <code>TextFieldInt</code> invalid and 
	 * replaces them with the given number.
	 */
	public void setText(String text) {
		// Text that cannot be parsed is shown as "0" and stored as 0. null also stores 0 but
		// passes null to the superclass.
		try	{
			nValue = (text == null) ? 0 : Integer.parseInt(text);
			super.setText(text);
		} catch (Exception e) {
			nValue = 0;
			super.setText("0");
		}
	}
	
	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent e) {
		// Ignore events coming from other components
		if (e.getSource() != this) return;

		int keyCode = e.getKeyCode();
		char keyChar = e.getKeyChar();
		// Navigation and editing keys and characterless keys pass through. A '-' is only accepted
		// at caret position 0; every other non-digit is consumed.
		if ((keyChar < '0') || (keyChar > '9')) {
			if (keyChar == 0 || 
					keyCode	== KeyEvent.VK_BACK_SPACE ||
					keyCode == KeyEvent.VK_DELETE ||
					keyCode == KeyEvent.VK_TAB ||
					keyCode == KeyEvent.VK_ENTER ||
					keyCode == KeyEvent.VK_HOME ||
					keyCode == KeyEvent.VK_END ||
					keyCode == KeyEvent.VK_LEFT ||
					keyCode == KeyEvent.VK_RIGHT
					) {
				return;
			} else if (keyChar != '-' || getCaretPosition() != 0) {
				e.consume();
				if (log.isDebugEnabled()) {
				  log.debug(e);
				  log.debug("Non-numeric! keyChar = '" + keyChar + "' keyCode = " + keyCode);
				}
				return;
			}
		}
		
		String txt = getText();
		// A second leading minus is consumed. The check below tests the text with the typed char
		// appended, not inserted at the caret, so it is approximate for mid-text edits.
		if (keyChar == '-') {
			if ((txt.length() != 0) && (txt.charAt(0) == '-')) {
				e.consume();
			} else {
				txt = "-" + txt;
			}
		} else {
			txt += keyChar;
		}
		
		// Rejects keystrokes that would overflow int or produce text that does not parse, such as
		// a lone "-".
		try {
			nValue = Integer.parseInt(txt);
		} catch (Exception ex) {
			e.consume();
		}
	}
	
	public void keyReleased(KeyEvent e) {} //keyReleased

}
