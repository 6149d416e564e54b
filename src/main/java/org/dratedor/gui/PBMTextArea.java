/*
 * A text area that handles its own clipboard keys through a key listener registered on itself, can
 * be made read-only by consuming key events, and takes its colours and font from FontManager when
 * built. keyPressed sends Ctrl (or Command on Mac OS X) and Shift shortcuts to cut, copy and
 * paste, which work on the system clipboard. cut depends on copy having just called
 * getSelectedText, because that call stores the clamped selection range that cut then removes.
 */
package org.dratedor.gui;

import dalviro.mailer.jstreet;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.TextArea;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.util.Util;

/**
 * This class creates a TextArea and implements KeyListener to support cut,
 * copy and paste. Control keys are enabled for all platforms, Command keys
 * on Mac OS X. Additionally, Shift+Del is mapped to Edit/Cut and Shift+Ins is
 * mapped to Edit/Paste (consumes to prevent OverType).
 */
public class PBMTextArea extends TextArea implements KeyListener {

    /**
     * Fixed preferred size set by setPreferredSize; while both stay zero the normal TextArea
     * preferred size is used.
     */
    private int width;
    private int height;
    /**
     * When true, key events other than navigation keys are consumed and cut and paste leave the
     * text alone, while copy still works.
     */
    private boolean readOnly;

    public PBMTextArea() {
        this("", 0, 0, 0);
    }

    public PBMTextArea(String text) {
        this(text, 0, 0, 0);
    }

    public PBMTextArea(int rows, int columns) {
        this("", rows, columns, 0);
    }

    public PBMTextArea(String text, int rows, int columns) {
        this(text, rows, columns, 0);
    }

    /**
     * Each other constructor ends here with scrollbars 0, so all of them share the self-registered
     * key listener and the FontManager colours and font for index 12.
     */
    public PBMTextArea(String text, int rows, int columns, int scrollbars) {
        super(text, rows, columns, scrollbars);
        addKeyListener(this);
        FontManager fm = FontManager.getInstance();
        ColorPair fgbg = fm.getColors(12);
        setBackground(fgbg.getBackground());
        setForeground(fgbg.getForeground());
        setFont(fm.getFont(12, jstreet.profile));
    }

    @Override
    public Dimension getPreferredSize() {
        // The fixed size applies unless both values are zero; setPreferredSize(200, 0) yields a
        // Dimension of 200 by 0.
        return (width == 0 && height == 0) ? super.getPreferredSize() : new Dimension(width, height);
    }
	
	public void setPreferredSize(int w, int h){
	width = w;
	height = h;
	}
	

    /**
     * Returns true only for a non-empty selection; an empty selection still puts an empty string
     * on the clipboard but returns false, so cut then does nothing.
     */
    private boolean copy() {
        boolean ok = false;
        String str = getSelectedText();
        if (str != null) {
            StringSelection sel = new StringSelection(str);
            getToolkit().getSystemClipboard().setContents(sel, sel);
            ok = (str.length() > 0);
        }
        return ok;
    }

    private void cut() {
        // sel_start and sel_end here are the values copy just stored through getSelectedText, so
        // copy must run first.
        if (copy() && !readOnly) {
            // The caret moves back by the removed length if it sat at or after the selection end,
            // or to the selection start if it sat inside; for text abcdef with 1..4 selected, a
            // caret at 5 becomes 2 and a caret at 3 becomes 1.
            int caret = getCaretPosition();
            if (caret >= sel_end) {
                caret -= (sel_end - sel_start);
            } else if (caret >= sel_start) {
                caret -= (caret - sel_start);
            }
            replaceRange("", sel_start, sel_end);
            setCaretPosition(caret);
        }
    }

    /**
     * Written on every getSelectedText call and read by cut, so they describe the last selection
     * read rather than necessarily the current one.
     */
    private int sel_start = 0; // values saved by getSelectedText
    private int sel_end = 0;

    /**
     * Returns the selected text of the text area. The selection range is clamped to
     * the text and saved for use by cut().
     */
    @Override
    public String getSelectedText() {
        sel_start = getSelectionStart();
        sel_end = getSelectionEnd();
        String all = getText();

        // Clamping keeps substring in range: with a 5-character text and a reported selection of
        // 3..9 the range becomes 3..5 and two characters are returned; an end before the start
        // collapses to an empty string.
        if (sel_start < 0) {
            sel_start = 0;
        } else if (sel_start > all.length()) {
            sel_start = all.length();
        }
        if (sel_end > all.length()) {
            sel_end = all.length();
        }

        if (sel_end < sel_start) {
            sel_end = sel_start;
        }

        return all.substring(sel_start, sel_end);
    }

    private void paste() {
        if (!readOnly) {
            Transferable trans = getToolkit().getSystemClipboard().getContents(this);
            if (trans != null) {
                String str = null;
                try {
                    // Any failure to read the clipboard as a string is swallowed and leaves str
                    // null, so nothing is pasted.
                    str = (String) trans.getTransferData(DataFlavor.stringFlavor);
                } catch (Exception e) {
                }

                if (str != null) {
                    int start = getSelectionStart();
                    int end = getSelectionEnd();
                    int caret = getCaretPosition();

                    // A valid selection is deleted first so the paste replaces it; the text goes
                    // in at the old selection start and the caret lands after it, so pasting xy
                    // over 2..5 leaves the caret at 4.
                    if (start >= 0 && end >= start) {
                        if (caret >= end) {
                            caret -= (end - start);
                        } else if (caret >= start) {
                            caret -= (caret - start);
                        }
                        replaceRange("", start, end);
                    }
                    insert(str, start);
                    setCaretPosition(start + str.length());
                }
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Ctrl, or Command on Mac OS X, with Delete or X cuts, with Insert or C copies and with V
        // pastes; the key is consumed even when the area is not editable, so the default TextArea
        // handling never sees it.
        if (( ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) ||
                (Util.isOSx() && (e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK) ) ) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_X:
                    if (isEditable()) {
                        cut();
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_INSERT:
                case KeyEvent.VK_C:
                    copy();
                    e.consume();
                    break;
                case KeyEvent.VK_V:
                    if (isEditable()) {
                        paste();
                    }
                    e.consume();
                    break;
            }
        } else if (((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) ||
                (Util.isOSx() && (e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK)) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_DELETE:
                    if (isEditable()) {
                        cut();
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_INSERT:
                    if (isEditable()) {
                        paste();
                    }
                    e.consume();
                    break;
            }
        }

        if (readOnly && !isNavigationKey(e)) {    // prevent change to a readOnly edit field
            e.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (readOnly && !isNavigationKey(e)) {    // prevent change to a readOnly edit field
            e.consume();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        if ((readOnly && !isNavigationKey(e)) ||
                (readOnly && ((e.getModifiers() & Event.ALT_MASK) == Event.ALT_MASK))) {	 // prevent change to a readOnly edit field
            e.consume();
        }
    }

    /**
     * Arrows, Page Up, Page Down, Home and End count as navigation, plus F10 and Alt on Windows;
     * these are the keys a read-only area still lets through.
     */
    private boolean isNavigationKey(KeyEvent evt) {
        int keyCode = evt.getKeyCode();

        switch (keyCode) {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_HOME:
            case KeyEvent.VK_END:
                return true;
            default:
                if (Util.isWindows() && ((keyCode == KeyEvent.VK_F10) || (keyCode == KeyEvent.VK_ALT))) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Separate from TextArea's editable flag: isEditable gates the cut and paste shortcuts, while
     * this flag makes the key listener consume input.
     */
    public final void setReadOnly(boolean isReadOnly) {
        readOnly = isReadOnly;
    }

}
