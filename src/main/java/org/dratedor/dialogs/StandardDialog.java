package org.dratedor.dialogs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.gui.PBMButton;
import org.dratedor.gui.PBMDialog;
import org.dratedor.util.ResourceManager;

/**
 * Base class of the mailer's dialogs. A subclass fills {@link #upperPanel} in
 * {@link #setupDialog(Panel)} and asks for a row of buttons with {@link #createButtons(int)};
 * the bits of the mask are 1 OK, 2 Next, 8 Cancel, 16 Exit and 32 Help, and the buttons sit in
 * {@link #buttonList} at the index of their bit. Buttons named by {@link #getUserButtons()} come
 * first in the row. After a button is pressed, isOK(), isCanceled(), ... or
 * getUserButtonClick() tell which one it was; the dialog is not closed here, which is left to
 * the subclass. Enter presses OK (or the focused button) and Escape presses Cancel; closing the
 * window counts as Cancel (as Exit when the dialog has Exit but no Cancel).
 */
public abstract class StandardDialog extends PBMDialog implements ActionListener, KeyListener {
    private static Logger log = Logger.getLogger(StandardDialog.class.getName());

    protected static final ResourceManager rm = ResourceManager.current();

    /**
     * These are the bit values used in the mask and in pressed. Bit value 4 has no button.
     */
    private static final int OK = 1;
    private static final int NEXT = 2;
    private static final int CANCEL = 8;
    private static final int EXIT = 16;
    private static final int HELP = 32;

    /** Resource keys of the standard buttons, by bit position; bit 2 has no button. */
    private static final String[] BUTTON_KEYS = {"ok", "next", null, "cancel", "exit", "help"};

    protected Panel upperPanel;
    protected Panel lowerPanel;
    /**
     * Indexed by bit position: 0 OK, 1 Next, 3 Cancel, 4 Exit, 5 Help. An entry stays null when
     * its bit is not in the mask.
     */
    protected Button[] buttonList = new Button[BUTTON_KEYS.length];
    /**
     * Takes effect only if it is set before buildDialog() runs, so with delayed setup. A subclass
     * field initializer runs after this class's constructor.
     */
    protected boolean skipInitialPack;

    private Frame parentFrame;
    private Panel buttonPanel;
    private Button[] userButtons = new Button[0];
    private int buttonMask;
    /**
     * Holds the bit value of the standard button last pressed, and 0 after a user button.
     */
    private int pressed;
    private int userClick = -1;
    /**
     * Ensures only the first activation repeats the initial focus request.
     */
    private boolean initialFocusDone;

    public StandardDialog(Frame parent) {
        this(false, parent, "", false);
    }

    public StandardDialog(Frame parent, boolean modal) {
        this(false, parent, "", modal);
    }

    public StandardDialog(Frame parent, String title, boolean modal) {
        this(false, parent, title, modal);
    }

    /**
     * With delaySetup the subclass sets its own fields first and then calls
     * {@link #setupDialog(String, boolean)}.
     */
    public StandardDialog(boolean delaySetup, Frame parent) {
        this(delaySetup, parent, "", false);
    }

    public StandardDialog(boolean delaySetup, Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        parentFrame = parent;
        // Without this, processWindowEvent gets no window events unless a WindowListener is
        // registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Without delayed setup, setupDialog(Panel) runs inside this constructor, before any
        // subclass field is set.
        if (!delaySetup) {
            buildDialog();
        }
    }

    /**
     * Fills the upper panel with the dialog's own controls.
     */
    protected abstract void setupDialog(Panel upperPanel);

    /**
     * The delayed setup: builds the dialog with this title and modality.
     */
    protected void setupDialog(String title, boolean modal) {
        setTitle(title);
        setModal(modal);
        buildDialog();
    }

    private void buildDialog() {
        setLayout(new BorderLayout());
        upperPanel = new Panel();
        lowerPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 0, 4));
        buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        lowerPanel.add(buttonPanel);
        add(upperPanel, BorderLayout.CENTER);
        add(lowerPanel, BorderLayout.SOUTH);
        // The dialog itself listens for Enter and Escape; subclasses also register this on their
        // own controls.
        addKeyListener(this);
        // This runs after buttonPanel exists, because a subclass calls createButtons() from here.
        setupDialog(upperPanel);
        if (!skipInitialPack) {
            pack();
        }
    }

    /**
     * Labels of extra buttons put before the standard ones, or null for none.
     */
    protected String[] getUserButtons() {
        return null;
    }

    /**
     * Creates the button row: the user buttons, then the standard buttons whose bits are set.
     */
    protected void createButtons(int mask) {
        // The mask is kept so that a window close can choose between Cancel and Exit.
        buttonMask = mask;
        // The row is rebuilt on each call, so createButtons can be called again.
        buttonPanel.removeAll();
        String[] labels = getUserButtons();
        userButtons = new Button[(labels == null) ? 0 : labels.length];
        for (int i = 0; i < userButtons.length; i++) {
            userButtons[i] = addButton(labels[i]);
        }
        for (int bit = 0; bit < BUTTON_KEYS.length; bit++) {
            // Bit value 4 is skipped because it has no key. For example, mask 9 puts OK in
            // buttonList[0] and Cancel in buttonList[3].
            if ((mask & (1 << bit)) != 0 && BUTTON_KEYS[bit] != null) {
                buttonList[bit] = addButton(rm.getString(BUTTON_KEYS[bit]));
            }
        }
        if (!skipInitialPack) {
            pack();
        }
    }

    private Button addButton(String label) {
        Button button = new PBMButton(label);
        button.addActionListener(this);
        button.addKeyListener(this);
        buttonPanel.add(button);
        return button;
    }

    /**
     * Records which button was pressed. A subclass calls this first and then acts on the state.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        for (int bit = 0; bit < buttonList.length; bit++) {
            // The null check keeps empty slots of buttonList from matching.
            if (source != null && source == buttonList[bit]) {
                // The bit value of the slot is stored, e.g. slot 3 gives 8, which is Cancel.
                pressed = 1 << bit;
                userClick = -1;
                return;
            }
        }
        // Events from any other source (a list, the window close) leave both pressed and userClick
        // unchanged.
        for (int i = 0; i < userButtons.length; i++) {
            if (source == userButtons[i]) {
                pressed = 0;
                userClick = i;
                return;
            }
        }
    }

    public boolean isOK() {
        return pressed == OK;
    }

    public boolean isNext() {
        return pressed == NEXT;
    }

    public boolean isCanceled() {
        return pressed == CANCEL;
    }

    public boolean isExit() {
        return pressed == EXIT;
    }

    public boolean isHelp() {
        return pressed == HELP;
    }

    /**
     * Index of the user button last pressed, or -1.
     */
    public int getUserButtonClick() {
        return userClick;
    }

    /**
     * The index follows the order of getUserButtons(); an index out of range throws.
     */
    public void setUserButtonEnabled(int index, boolean enabled) {
        userButtons[index].setEnabled(enabled);
    }

    /**
     * With true, all buttons of the row get the width of the widest one.
     */
    public void setUserButtonMatch(boolean match) {
        if (match) {
            // One row with any number of columns, all cells of the same width.
            buttonPanel.setLayout(new GridLayout(1, 0, 6, 0));
        } else {
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 6, 0));
        }
        if (!skipInitialPack) {
            pack();
        }
    }

    /**
     * Gives the focus to the standard button of this bit value (1 OK, 8 Cancel, ...).
     */
    public void requestButtonFocus(int bitValue) {
        // The lowest set bit picks the button: 8 gives slot 3 (Cancel). A value of 0 gives 32,
        // which is outside the array and throws.
        Button button = buttonList[Integer.numberOfTrailingZeros(bitValue)];
        if (button != null) {
            button.requestFocus();
        }
    }

    public void requestUserButtonFocus(int index) {
        userButtons[index].requestFocus();
    }

    /**
     * Called when the dialog opens; by default the OK button, or else the first button, gets the
     * focus.
     */
    public void setInitialFocus() {
        // Slot 0 is OK.
        if (buttonList[0] != null) {
            buttonList[0].requestFocus();
        } else if (userButtons.length > 0) {
            userButtons[0].requestFocus();
        }
    }

    public Frame getFrame() {
        return parentFrame;
    }

    /**
     * A new set of constraints with the dialogs' usual insets.
     */
    public static GridBagConstraints getDefaultConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        // 6 pixels left and right, none above or below.
        constraints.insets = new Insets(0, 6, 0, 6);
        return constraints;
    }

    /**
     * True for the key that closes a window (Escape).
     */
    public static boolean isCloseWindowKey(KeyEvent e) {
        return e.getKeyCode() == KeyEvent.VK_ESCAPE;
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Enter presses the focused button of this dialog, else OK. Escape presses Cancel, or closes
     * the window when there is no Cancel button.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            Object source = e.getSource();
            // Enter presses OK unless the focus is on a button of this dialog's own row. Enter in
            // any other control, such as a list, therefore presses OK.
            Button button = buttonList[0];
            if (source instanceof Button && ((Button)source).getParent() == buttonPanel) {
                button = (Button)source;
            }
            // With no enabled target the key is left unconsumed.
            if (button != null && button.isEnabled()) {
                e.consume();
                press(button);
            }
        } else if (isCloseWindowKey(e)) {
            e.consume();
            // Slot 3 is Cancel.
            if (buttonList[3] != null && buttonList[3].isEnabled()) {
                press(buttonList[3]);
            } else {
                // Without an enabled Cancel button, a synthetic window close lets
                // processWindowEvent record Cancel or Exit.
                dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    private void press(Button button) {
        // This calls this dialog's (possibly overridden) actionPerformed directly. Other listeners
        // of the button are not notified.
        actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }

    protected void processWindowEvent(WindowEvent e) {
        // The superclass runs first, so registered WindowListeners still receive the event.
        super.processWindowEvent(e);
        switch (e.getID()) {
            case WindowEvent.WINDOW_CLOSING:
                if (log.isDebugEnabled()) {
                    log.debug("Closing " + getTitle());
                }
                // Exit is recorded only when the dialog has Exit and no Cancel. Otherwise a close
                // counts as Cancel, even when there is no Cancel button.
                if ((buttonMask & EXIT) != 0 && (buttonMask & CANCEL) == 0) {
                    pressed = EXIT;
                } else {
                    pressed = CANCEL;
                }
                userClick = -1;
                // The event's source is the dialog, so no button matches in actionPerformed and
                // the state set above is kept. Subclasses can recognise a close by e.getSource()
                // == this.
                actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
                break;
            case WindowEvent.WINDOW_OPENED:
                setInitialFocus();
                break;
            case WindowEvent.WINDOW_ACTIVATED:
                // The first activation repeats it, as a request made before the window had the
                // focus may be lost.
                if (!initialFocusDone) {
                    initialFocusDone = true;
                    setInitialFocus();
                }
                break;
            default:
                break;
        }
    }
}
