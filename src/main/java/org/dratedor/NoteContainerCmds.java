package org.dratedor;

import dalviro.mailer.jstreet;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The keyboard commands of the message list and the message viewer. Each command has a key stroke
 * (a default, replaced by an entry of the Custom.Keystrokes file in the system directory) and is
 * carried out by calling the public method of the same name on the window that holds the list.
 * Commands whose key uses the menu shortcut modifier also give that key to their menu item.
 * <p>
 * Custom.Keystrokes holds lines <code>Command=modifiers key</code>, e.g.
 * <code>Reply=shortcut R</code> or <code>DelNoTrash=shift DELETE</code>. The modifiers are
 * shortcut (the platform's menu key), ctrl, shift, alt and meta; the key is a KeyEvent VK_ name
 * without "VK_" or a single character.
 */
public enum NoteContainerCmds {
    /**
     * The constant name is the key in Custom.Keystrokes, and the first argument is the target
     * method's name.
     */
    ComposeNote("composeNote", "shortcut N"),
    SaveAs("saveAs", "shortcut S"),
    GetNewMessages("getNewMessages", "shortcut M"),
    Print("printNote", "shortcut P"),
    SelectAllMessages("selectAllMessages", "shortcut A"),
    UnselectAllMessages("deselectAllMessages", "shortcut D"),
    Find("find", "shortcut F"),
    FindAgain("findAgain", "shortcut G"),
    InternetBrowser("openBrowser", "shortcut B"),
    ExpandAll("expandAll", "shortcut ADD"),
    CollapseAll("collapseAll", "shortcut SUBTRACT"),
    NextMessage("nextMessage", "shortcut CLOSE_BRACKET"),
    PrevMessage("prevMessage", "shortcut OPEN_BRACKET"),
    NextUnread("nextUnreadMessage", "shortcut PERIOD"),
    PrevUnread("prevUnreadMessage", "shortcut COMMA"),
    WordWrap("wordWrap", "shortcut J"),
    BayesianCheck("bayesianCheck", "shortcut 6"),
    BayesianBad("bayesianBad", "shortcut 7"),
    BayesianGood("bayesianGood", "shortcut 8"),
    BayesianUnmark("bayesianUnmark", "shortcut 9"),
    Reply("replyNote", "shortcut R"),
    Forward("forwardNote", "shortcut L"),
    Move("moveToFolder", "shortcut E"),
    Delete("deleteNote", "DELETE"),
    DelNoTrash("deleteNoteNotrash", "shift DELETE"),
    ColorCode("colorCodeNote", "shortcut K"),
    StickyNote("stickyNotes", "shortcut T"),
    AddAddresses("addAddressees", "shortcut I"),
    MarkUnopened("markUnopened", "shortcut U"),
    RevealHeaders("revealHeaders", "shortcut H"),
    MailFilters("openMailFilters", "shortcut Y"),
    NextPage(null, "SPACE"),
    RollFontUp(null, "shortcut EQUALS"),
    RollFontDown(null, "shortcut MINUS"),
    ResetFont(null, "shortcut 0");

    private static Logger log = Logger.getLogger(NoteContainerCmds.class.getName());

    /**
     * The modifier of menu shortcuts (Ctrl, or Command on macOS), in the InputEvent.getModifiers()
     * form the key listeners compare with.
     */
    public static final int MENU_SHORTCUT_KEY_MASK = menuShortcutKeyMask();

    /**
     * The modifiers that take part in a key binding.
     */
    private static final int MODIFIERS = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
            | InputEvent.ALT_MASK | InputEvent.META_MASK;

    /**
     * The method the command calls, null for the commands the caller carries out itself.
     */
    private final String method;
    private final String defaultKey;
    /**
     * A key code of 0 means the command has no key.
     */
    private int keyCode;
    private int modifiers;

    NoteContainerCmds(String method, String defaultKey) {
        this.method = method;
        this.defaultKey = defaultKey;
    }

    static {
        // This block has to stay below MENU_SHORTCUT_KEY_MASK, because static fields are set in
        // textual order and bind() reads the mask. Placed earlier, the mask would still be 0 and
        // every "shortcut" binding would lose its modifier.
        for (NoteContainerCmds cmd : values()) {
            cmd.bind(cmd.defaultKey);
        }
    }

    /**
     * Without a display there is no toolkit to ask, and Ctrl is taken.
     */
    private static int menuShortcutKeyMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        } catch (HeadlessException x) {
            return InputEvent.CTRL_MASK;
        }
    }

    /**
     * @return the key code of the menu shortcut of this command as a decimal string, or null when
     *         its key does not use the menu shortcut modifier alone
     */
    public String getShortcutKey() {
        // The modifiers must equal the mask exactly, so "shift shortcut S" gets no menu shortcut.
        // For example, "shortcut N" gives VK_N, which is "78".
        if (keyCode != 0 && modifiers == MENU_SHORTCUT_KEY_MASK) {
            return Integer.toString(keyCode);
        }
        return null;
    }

    /**
     * @return the command bound to the key of the event, or null when the key has no command
     */
    public static NoteContainerCmds determineCommand(KeyEvent e) {
        int code = e.getKeyCode();
        // Only the four binding modifiers are kept, so other bits such as mouse buttons cannot
        // block a match. The match is exact, so an extra Shift finds no command.
        int mods = e.getModifiers() & MODIFIERS;
        for (NoteContainerCmds cmd : values()) {
            // When two commands share a key, the first in declaration order wins.
            if (cmd.keyCode == code && cmd.modifiers == mods) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Calls the method of this command on the target, a message-list window (NoteContainer) or the
     * preview window. A target without that method only logs it.
     */
    public void executeNoteCommand(Object target) {
        // Commands without a method are carried out by the caller.
        if (method == null || target == null) {
            return;
        }
        try {
            // Only public no-argument methods are found, inherited ones included.
            Method m = target.getClass().getMethod(method);
            m.invoke(target);
        } catch (NoSuchMethodException x) {
            log.info("no method '" + method + "' in " + target.getClass().getName());
        } catch (InvocationTargetException x) {
            // The exception thrown inside the command is logged, not its reflection wrapper.
            log.error("command " + this + " failed", x.getTargetException());
        } catch (IllegalAccessException x) {
            log.error("command " + this + " failed", x);
        }
    }

    /**
     * Loads the user's key bindings from Custom.Keystrokes in the system directory over the
     * defaults. Without the file the defaults stay.
     */
    public static void loadKeyStrokes() {
        // Defaults are bound again first, so a line removed from the file, or a repeated call,
        // brings a command back to its default key.
        for (NoteContainerCmds cmd : values()) {
            cmd.bind(cmd.defaultKey);
        }
        File file = new File(MailerFrame.SystemDirectory, jstreet.KEYFILE);
        if (!file.exists()) {
            return;
        }
        Properties keys = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in);
        } catch (IOException x) {
            log.error("cannot read " + file + ": " + x);
            // Nothing from a file that failed to read is applied. The defaults stay.
            return;
        }
        for (NoteContainerCmds cmd : values()) {
            // The file is keyed by the enum constant name, not the method name, so renaming a
            // constant breaks existing user files.
            String stroke = keys.getProperty(cmd.name());
            if (stroke != null && !cmd.bind(stroke)) {
                log.warn("unknown key '" + stroke + "' for " + cmd.name() + " in " + file);
            }
        }
    }

    /**
     * Sets the key of this command from a stroke such as "shortcut R"; an empty stroke leaves the
     * command without a key.
     *
     * @return false when the stroke cannot be read (the key is left unchanged)
     */
    private boolean bind(String stroke) {
        int mods = 0;
        int code = 0;
        String[] parts = stroke.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // This is reached only for an empty stroke, which leaves code and mods at 0 and so
            // unbinds the command.
            if (part.length() == 0) {
                continue;
            }
            // Only the last token is the key, and all earlier tokens must be modifiers. A lone
            // "shortcut" is read as a key name and fails.
            if (i < parts.length - 1) {
                if (part.equalsIgnoreCase("shortcut")) {
                    mods |= MENU_SHORTCUT_KEY_MASK;
                } else if (part.equalsIgnoreCase("ctrl") || part.equalsIgnoreCase("control")) {
                    mods |= InputEvent.CTRL_MASK;
                } else if (part.equalsIgnoreCase("shift")) {
                    mods |= InputEvent.SHIFT_MASK;
                } else if (part.equalsIgnoreCase("alt")) {
                    mods |= InputEvent.ALT_MASK;
                } else if (part.equalsIgnoreCase("meta")) {
                    mods |= InputEvent.META_MASK;
                } else {
                    return false;
                }
            } else {
                code = keyCode(part);
                if (code == 0) {
                    return false;
                }
            }
        }
        // Fields are set only after the whole stroke has been parsed, so a bad stroke keeps the
        // old key.
        keyCode = code;
        modifiers = mods;
        return true;
    }

    /**
     * @return the key code of a VK_ name without "VK_" or of a single character, 0 if unknown
     */
    private static int keyCode(String name) {
        if (name.length() == 1) {
            // Upper-casing makes "r" and "R" bind the same key.
            int code = KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(name.charAt(0)));
            if (code != KeyEvent.VK_UNDEFINED) {
                return code;
            }
        }
        try {
            // Upper-casing lets names like "delete" or "close_bracket" match the VK_ constants.
            return KeyEvent.class.getField("VK_" + name.toUpperCase()).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException x) {
            return 0;
        }
    }
}
