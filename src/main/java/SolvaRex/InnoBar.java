package SolvaRex;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ImageTools;

/**
 * A toolbar drawn from one image strip. Each button is a rectangle of the bar
 * (defineButton) whose look is cut from the strip: the primary image, the mouse-over image and
 * the disabled image (same size, at their own offsets). A click fires one ActionEvent with the
 * bar's action command to the listeners, who ask getButtonClickedTag() which button it was; that
 * is the button's original tag, the label of the menu command the button runs, even after the
 * user renamed the button.
 * <p>
 * Buttons are indexed by their current place on the bar. They can be disabled, hidden and moved
 * (the following buttons close up, each keeping the gap it was defined with before it), and a
 * border style can be drawn around every button, around the one under the mouse and around the
 * one clicked last. With userCustomizeEnable the user's layout is kept in a profile file, and a
 * right click on the bar opens InnoBarCustomize; when allowed, a button can also be dragged onto
 * another place. The tag of the button under the mouse is shown as bubble help through ToolTip.
 */
public class InnoBar extends Panel implements MouseListener, MouseMotionListener {
    private static Logger log = Logger.getLogger(InnoBar.class.getName());

    private static final int DEFAULT_BUTTON_BORDER = 0;

    private static final int DEFAULT_MOUSE_OVER_BORDER = 1;

    private static final int DEFAULT_LAST_CLICKED_BORDER = 0;

    /** The image strip. */
    private Image image;

    /** The buttons in bar order; InnoBarButton.buttonNumber is the defined (default) order. */
    private InnoBarButton[] buttons = new InnoBarButton[0];

    /** The defined x of each button, by button number. */
    private int[] definedX = new int[0];

    private String actionCommand;

    private ActionListener actionListener;

    /** The original tag of the button clicked last. */
    private String clickedTag;

    private InnoBarButton overButton;

    private InnoBarButton pressedButton;

    private InnoBarButton lastClicked;

    private boolean toolBarEnabled;

    /** 0 none, 1 single, 2 double, 3 triple line. */
    private int buttonBorder = DEFAULT_BUTTON_BORDER;

    private int mouseOverBorder = DEFAULT_MOUSE_OVER_BORDER;

    /** 0 none, 1 dashed frame, 2 solid frame, 3 corners. */
    private int lastClickedBorderStyle = DEFAULT_LAST_CLICKED_BORDER;

    private boolean userButtonMoveEnabled;

    private boolean bubbleHelpEnabled = true;

    private ToolTip toolTip;

    /** The colour of the bar behind and between the buttons; null for the background colour. */
    private Color colorHidden;

    /** The file of the user's layout; null while customising is not enabled. */
    private File profile;

    public InnoBar() {
        setLayout(null);
        // Added before the ToolTip's own listeners, so the text is set before it reacts.
        addMouseListener(this);
        addMouseMotionListener(this);
        toolTip = new ToolTip(this);
    }

    /**
     * Loads the image strip, e.g. "cpath:/image/toolbar1.gif".
     */
    public void setImageFileName(String url) {
        image = ImageTools.loadImage(url, this);
        repaint();
    }

    public Image getImage() {
        return image;
    }

    /**
     * Defines one button per entry, at x on the bar, all at y with the same size. The primary
     * image is taken from the same place of the strip until set otherwise.
     */
    public void defineButton(int[] screenX, int y, int w, int h) {
        // Redefining replaces every button, dropping tags, image offsets, order and user settings.
        buttons = new InnoBarButton[screenX.length];
        // Copied, so later changes to the caller's array do not move the gaps.
        definedX = screenX.clone();
        for (int i = 0; i < screenX.length; i++) {
            InnoBarButton b = new InnoBarButton();
            b.buttonNumber = i;
            b.buttony1 = y;
            b.buttonw = w;
            b.buttonh = h;
            b.buttony2 = y + h;
            // The strip offsets start at the bar position, which fits a strip drawn as the bar
            // itself.
            b.primaryDx = b.mouseOverDx = b.disabledDx = screenX[i];
            b.primaryDy = b.mouseOverDy = b.disabledDy = y;
            buttons[i] = b;
        }
        layoutButtons();
    }

    /** Strip offsets of the normal look, by button number. */
    public void setButtonPrimaryImage(int[] imgX, int imgY) {
        for (InnoBarButton b : buttons) {
            // Buttons past the end of the array keep their earlier offsets.
            if (b.buttonNumber < imgX.length) {
                b.primaryDx = imgX[b.buttonNumber];
                b.primaryDy = imgY;
            }
        }
        repaint();
    }

    /** Strip offsets of the look under the mouse, by button number. */
    public void setButtonMouseOverImage(int[] imgX, int imgY) {
        for (InnoBarButton b : buttons) {
            if (b.buttonNumber < imgX.length) {
                b.mouseOverDx = imgX[b.buttonNumber];
                b.mouseOverDy = imgY;
            }
        }
        repaint();
    }

    /** Strip offsets of the disabled look, by button number. */
    public void setButtonDisabledImage(int[] imgX, int imgY) {
        for (InnoBarButton b : buttons) {
            if (b.buttonNumber < imgX.length) {
                b.disabledDx = imgX[b.buttonNumber];
                b.disabledDy = imgY;
            }
        }
        repaint();
    }

    /**
     * Sets the original tags, by button number: the commands the buttons run and their names.
     */
    public void setButtonTag(String[] tags) {
        for (InnoBarButton b : buttons) {
            if (b.buttonNumber < tags.length) {
                b.buttonTag = tags[b.buttonNumber];
                b.origButtonTag = tags[b.buttonNumber];
            }
        }
    }

    /**
     * Renames the button at this place; the command it runs stays the same.
     */
    public void setButtonTag(int index, String tag) {
        // The index is the place on the bar, not the button number; out of range throws.
        buttons[index].buttonTag = tag;
    }

    /** The (possibly renamed) name of the button at this place. */
    public String getButtonTag(int index) {
        return buttons[index].buttonTag;
    }

    public int getInnoBarSize() {
        return buttons.length;
    }

    public void setActionCommand(String command) {
        actionCommand = command;
    }

    public void addActionListener(ActionListener listener) {
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    /**
     * The original tag of the button clicked last, i.e. the menu label of its command.
     */
    public String getButtonClickedTag() {
        return clickedTag;
    }

    /** Enables the whole bar. */
    public void Enable() {
        setToolBarEnabled(true);
    }

    /** A disabled bar shows every button disabled and ignores clicks. */
    public void setToolBarEnabled(boolean enabled) {
        // The flag starts false, so a new bar is drawn disabled and ignores clicks until it is
        // enabled.
        toolBarEnabled = enabled;
        repaint();
    }

    public void setDisabled(int index, boolean disabled) {
        buttons[index].buttonDisabledUser = disabled;
        repaint();
    }

    public boolean isButtonDisabled(int index) {
        return buttons[index].isDisabled();
    }

    public void setHidden(int index, boolean hidden) {
        buttons[index].buttonHiddenUser = hidden;
        layoutButtons();
    }

    public boolean isButtonHidden(int index) {
        return buttons[index].isHidden();
    }

    public boolean isButtonHiddenLocked(int index) {
        return buttons[index].buttonHiddenLocked;
    }

    /**
     * Swaps the button at this place with its neighbour before (-1) or after (+1) it.
     */
    public void moveButtonOnePosition(int index, int direction) {
        int other = index + direction;
        // At either end of the bar the call does nothing.
        if (other >= 0 && other < buttons.length) {
            InnoBarButton b = buttons[index];
            buttons[index] = buttons[other];
            buttons[other] = b;
            layoutButtons();
        }
    }

    /**
     * Back to the defined order and names, nothing disabled or hidden by the user, and the
     * default borders.
     */
    public void restoreDefaults() {
        InnoBarButton[] ordered = new InnoBarButton[buttons.length];
        for (InnoBarButton b : buttons) {
            // Relies on the button numbers being 0 to n-1, each once.
            ordered[b.buttonNumber] = b;
            b.buttonTag = b.origButtonTag;
            b.buttonDisabledUser = false;
            b.buttonHiddenUser = false;
        }
        buttons = ordered;
        buttonBorder = DEFAULT_BUTTON_BORDER;
        mouseOverBorder = DEFAULT_MOUSE_OVER_BORDER;
        lastClickedBorderStyle = DEFAULT_LAST_CLICKED_BORDER;
        userButtonMoveEnabled = false;
        setBubbleHelpEnabled(true);
        layoutButtons();
    }

    public void setColorHidden(Color color) {
        colorHidden = color;
        repaint();
    }

    /**
     * Keeps the user's layout in this file: reads it now if it exists, writes it after each
     * customising, and lets a right click on the bar open the customize dialog.
     */
    public void userCustomizeEnable(File profileFile) {
        profile = profileFile;
        // Without the file the defaults stay; it is first written after a customising or a move.
        if (profile.exists()) {
            loadProfile();
        }
    }

    /** The frame the bar is in, the owner of the customize dialog. */
    public Frame getParentFrame() {
        Component c = getParent();
        while (c != null && !(c instanceof Frame)) {
            c = c.getParent();
        }
        // Null when the bar is not inside a Frame; customize() then does nothing.
        return (Frame) c;
    }

    public int getButtonBorder() {
        return buttonBorder;
    }

    public void setButtonBorder(int style) {
        buttonBorder = style;
        repaint();
    }

    public int getMouseOverBorder() {
        return mouseOverBorder;
    }

    public void setMouseOverBorder(int style) {
        mouseOverBorder = style;
        repaint();
    }

    public int getLastClickedBorderStyle() {
        return lastClickedBorderStyle;
    }

    public void setLastClickedBorderStyle(int style) {
        lastClickedBorderStyle = style;
        repaint();
    }

    public boolean isUserButtonMoveEnabled() {
        return userButtonMoveEnabled;
    }

    public void setUserButtonMoveEnabled(boolean enabled) {
        userButtonMoveEnabled = enabled;
    }

    public boolean isBubbleHelpEnabled() {
        return bubbleHelpEnabled;
    }

    public void setBubbleHelpEnabled(boolean enabled) {
        bubbleHelpEnabled = enabled;
        if (!enabled) {
            toolTip.setToolTip(null, null);
        }
    }

    public void setBubbleHelpInitialDelay(int ms) {
        toolTip.setBubbleHelpInitialDelay(ms);
    }

    public void setBubbleHelpShowTime(int ms) {
        toolTip.setBubbleHelpShowTime(ms);
    }

    @Override
    public Dimension getPreferredSize() {
        int w = 0;
        int h = 0;
        for (InnoBarButton b : buttons) {
            if (!b.isHidden()) {
                // Hidden buttons have x2 0 and add no width. With x 2 and width 24 the right edge
                // is 26, the width 27; the height counts hidden buttons too.
                w = Math.max(w, b.buttonx2 + 1);
            }
            h = Math.max(h, b.buttony2 + 2);
        }
        return new Dimension(w, h);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public void update(Graphics g) {
        // No clearing first; paint fills the whole bar itself, which avoids a flash.
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        if (g == null) {
            return;
        }
        Dimension size = getSize();
        g.setColor(colorHidden != null ? colorHidden : getBackground());
        g.fillRect(0, 0, size.width, size.height);
        for (InnoBarButton b : buttons) {
            if (!b.isHidden()) {
                paintButton(g, b);
            }
        }
    }

    private void paintButton(Graphics g, InnoBarButton b) {
        // Disabled wins over mouse-over, and a disabled bar shows every button disabled.
        boolean disabled = !toolBarEnabled || b.isDisabled();
        int dx = b.primaryDx;
        int dy = b.primaryDy;
        if (disabled) {
            dx = b.disabledDx;
            dy = b.disabledDy;
        } else if (b == overButton) {
            dx = b.mouseOverDx;
            dy = b.mouseOverDy;
        }
        if (image != null) {
            // Source and target rectangles have the same size, so the strip is copied unscaled.
            g.drawImage(image, b.buttonx1, b.buttony1, b.buttonx2, b.buttony2,
                    dx, dy, dx + b.buttonw, dy + b.buttonh, this);
        }
        // Pressed and still under the mouse: drawn sunken, with at least one line even when the
        // mouse-over border is 0.
        if (!disabled && b == overButton && b == pressedButton) {
            drawBorder(g, b, Math.max(1, mouseOverBorder), false);
        } else if (!disabled && b == overButton) {
            drawBorder(g, b, mouseOverBorder, true);
        } else {
            drawBorder(g, b, buttonBorder, true);
        }
        // The last-clicked mark is drawn even on a disabled button.
        if (b == lastClicked) {
            drawLastClicked(g, b);
        }
    }

    /**
     * Draws lines nested frames, light on the top and left when raised, dark when pressed.
     */
    private void drawBorder(Graphics g, InnoBarButton b, int lines, boolean raised) {
        // Ring i is inset i pixels: 2 lines on a 24 by 24 button at 0,0 give (0,0)-(23,23) and
        // (1,1)-(22,22). 0 lines draws nothing.
        for (int i = 0; i < lines; i++) {
            int x1 = b.buttonx1 + i;
            int y1 = b.buttony1 + i;
            int x2 = b.buttonx2 - 1 - i;
            int y2 = b.buttony2 - 1 - i;
            g.setColor(raised ? Color.white : Color.gray);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x1, y1, x1, y2);
            g.setColor(raised ? Color.gray : Color.white);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y2, x2, y2);
        }
    }

    private void drawLastClicked(Graphics g, InnoBarButton b) {
        // An inset of 2 on each side: drawRect covers w + 1 pixels, so a 24-wide button gives 20
        // pixels from x1 + 2 to x1 + 21.
        int x = b.buttonx1 + 2;
        int y = b.buttony1 + 2;
        int w = b.buttonw - 5;
        int h = b.buttonh - 5;
        g.setColor(getForeground());
        switch (lastClickedBorderStyle) {
        case 1:
            Gui.paintFocusRectangle(g, x, y, w, h);
            break;
        case 2:
            g.drawRect(x, y, w, h);
            break;
        case 3:
            // Corner strokes are a quarter of the shorter side, e.g. 19 / 4 = 4.
            int c = Math.min(w, h) / 4;
            g.drawLine(x, y, x + c, y);
            g.drawLine(x, y, x, y + c);
            g.drawLine(x + w - c, y, x + w, y);
            g.drawLine(x + w, y, x + w, y + c);
            g.drawLine(x, y + h - c, x, y + h);
            g.drawLine(x, y + h, x + c, y + h);
            g.drawLine(x + w, y + h - c, x + w, y + h);
            g.drawLine(x + w - c, y + h, x + w, y + h);
            break;
        default:
            break;
        }
    }

    /**
     * Places the visible buttons one after another from the first defined x; before each button
     * (but the first) stays the gap defined before it.
     */
    private void layoutButtons() {
        if (buttons.length == 0) {
            return;
        }
        // The bar always starts at the first defined x, whichever button is now first.
        int x = definedX[0];
        boolean first = true;
        for (InnoBarButton b : buttons) {
            if (b.isHidden()) {
                // A zero-width rectangle, so buttonAt never finds a hidden button and the
                // preferred width ignores it.
                b.buttonx1 = b.buttonx2 = 0;
                continue;
            }
            int n = b.buttonNumber;
            // The gap is the defined space between button n - 1 and n. With definedX {2, 30, 58}
            // and width 24 it is 4; overlapping definitions give 0, and the first visible button
            // and button 0 get none.
            if (!first && n > 0) {
                x += Math.max(0, definedX[n] - (definedX[n - 1] + b.buttonw));
            }
            first = false;
            b.buttonx1 = x;
            b.buttonx2 = x + b.buttonw;
            x = b.buttonx2;
        }
        // Lets the container ask for the preferred size again after the width changed.
        invalidate();
        repaint();
    }

    private InnoBarButton buttonAt(int x, int y) {
        for (InnoBarButton b : buttons) {
            // Right and bottom edges are excluded, so buttons without a gap never both match.
            if (!b.isHidden() && x >= b.buttonx1 && x < b.buttonx2 && y >= b.buttony1 && y < b.buttony2) {
                return b;
            }
        }
        return null;
    }

    private int indexOf(InnoBarButton button) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == button) {
                return i;
            }
        }
        return -1;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        mouseMoved(e);
    }

    public void mouseExited(MouseEvent e) {
        overButton = null;
        pressedButton = null;
        repaint();
    }

    public void mousePressed(MouseEvent e) {
        // Checked on press and on release, because platforms differ on which event carries the
        // popup trigger.
        if (e.isPopupTrigger()) {
            customize();
            return;
        }
        InnoBarButton b = buttonAt(e.getX(), e.getY());
        // Only a left press on an enabled button of an enabled bar starts a press.
        if (toolBarEnabled && b != null && !b.isDisabled() && e.getButton() == MouseEvent.BUTTON1) {
            pressedButton = b;
            repaint();
        }
    }

    /**
     * A release on the pressed button clicks it; a release on another button moves the pressed
     * one there when the user may move buttons.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            customize();
            return;
        }
        InnoBarButton pressed = pressedButton;
        // Cleared first, so every way out of this method ends the press.
        pressedButton = null;
        if (pressed == null) {
            return;
        }
        InnoBarButton b = buttonAt(e.getX(), e.getY());
        if (b == pressed) {
            lastClicked = b;
            // The original tag, so a renamed button still reports the command it runs; it is set
            // before the event so listeners can read it.
            clickedTag = b.origButtonTag;
            repaint();
            if (actionListener != null) {
                actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            }
        } else if (b != null && userButtonMoveEnabled) {
            List<InnoBarButton> list = new ArrayList<InnoBarButton>(List.of(buttons));
            // The place is taken before the removal. On [A,B,C,D], dropping A on C gives
            // [B,C,A,D], dropping D on B gives [A,D,B,C].
            int to = indexOf(b);
            list.remove(pressed);
            list.add(to, pressed);
            buttons = list.toArray(new InnoBarButton[0]);
            layoutButtons();
            // Does nothing when customising is not enabled.
            saveProfile();
        } else {
            repaint();
        }
    }

    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Highlights the button under the mouse and gives its name to the bubble help, which is
     * placed just below the bar.
     */
    public void mouseMoved(MouseEvent e) {
        InnoBarButton b = buttonAt(e.getX(), e.getY());
        // Nothing is done while the mouse stays on the same button, so the bubble help is not
        // restarted on every move.
        if (b == overButton) {
            return;
        }
        overButton = b;
        repaint();
        if (bubbleHelpEnabled) {
            if (b != null && b.buttonTag != null) {
                // ToolTip puts the pop-up at where.y less the bar height and the pop-up height
                // (plus 6) for an InnoBar; MsgPopUp's height is 17 without a font.
                Font font = FontManager.getInstance().getFont(FontManager.TOOLTIPS);
                int popupHeight = (font == null) ? 17 : getFontMetrics(font).getHeight() + 6;
                toolTip.setWhere(new Point(b.buttonx1, 2 * getHeight() + popupHeight - 4));
                toolTip.setToolTip(this, b.buttonTag);
            } else {
                toolTip.setToolTip(this, "");
            }
        }
    }

    /**
     * Opens the customize dialog (when customising is enabled) and keeps the result.
     */
    private void customize() {
        // Needs a profile and a Frame to own the dialog.
        if (profile == null || getParentFrame() == null) {
            return;
        }
        // Cleared, so no stale highlight or press remains after the dialog.
        overButton = null;
        pressedButton = null;
        new InnoBarCustomize(this).show();
        layoutButtons();
        // The layout is saved even when nothing was changed.
        saveProfile();
    }

    private void loadProfile() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(profile)) {
            p.load(in);
        } catch (IOException e) {
            log.error("Reading toolbar profile " + profile + " failed: " + e, e);
            // On a read error nothing of the file is applied.
            return;
        }
        buttonBorder = intValue(p, "ButtonBorder", buttonBorder);
        mouseOverBorder = intValue(p, "MouseOverBorder", mouseOverBorder);
        lastClickedBorderStyle = intValue(p, "LastClickedBorder", lastClickedBorderStyle);
        // A missing key keeps the current value; any value other than "true", in any case, is
        // false.
        userButtonMoveEnabled = Boolean.parseBoolean(p.getProperty("UserButtonMove", String.valueOf(userButtonMoveEnabled)));
        setBubbleHelpEnabled(Boolean.parseBoolean(p.getProperty("BubbleHelp", String.valueOf(bubbleHelpEnabled))));

        // The stored order, by button number; numbers not stored (a bar that grew) go last.
        InnoBarButton[] byNumber = new InnoBarButton[buttons.length];
        for (InnoBarButton b : buttons) {
            byNumber[b.buttonNumber] = b;
        }
        List<InnoBarButton> order = new ArrayList<InnoBarButton>();
        for (String s : p.getProperty("Order", "").split(",")) {
            try {
                int n = Integer.parseInt(s.trim());
                // Out-of-range and repeated numbers are dropped: "2,0,0,9" on 3 buttons gives 2,
                // 0, then 1 is added last.
                if (n >= 0 && n < byNumber.length && !order.contains(byNumber[n])) {
                    order.add(byNumber[n]);
                }
            } catch (NumberFormatException e) {
                // skipped: not a button number
            }
        }
        for (InnoBarButton b : byNumber) {
            if (!order.contains(b)) {
                order.add(b);
            }
            String tag = p.getProperty("Tag." + b.buttonNumber);
            if (tag != null) {
                b.buttonTag = tag;
            }
            // A missing key gives false, which is why only true values are written.
            b.buttonDisabledUser = Boolean.parseBoolean(p.getProperty("Disabled." + b.buttonNumber));
            b.buttonHiddenUser = Boolean.parseBoolean(p.getProperty("Hidden." + b.buttonNumber));
        }
        buttons = order.toArray(new InnoBarButton[0]);
        layoutButtons();
    }

    /**
     * Writes the layout; a renamed button's name is kept under its number.
     */
    private void saveProfile() {
        if (profile == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("ButtonBorder", String.valueOf(buttonBorder));
        p.setProperty("MouseOverBorder", String.valueOf(mouseOverBorder));
        p.setProperty("LastClickedBorder", String.valueOf(lastClickedBorderStyle));
        p.setProperty("UserButtonMove", String.valueOf(userButtonMoveEnabled));
        p.setProperty("BubbleHelp", String.valueOf(bubbleHelpEnabled));
        StringBuilder order = new StringBuilder();
        for (InnoBarButton b : buttons) {
            if (order.length() > 0) {
                order.append(',');
            }
            order.append(b.buttonNumber);
            // Only renamed buttons are written; a null tag is never written.
            if (b.buttonTag != null && !b.buttonTag.equals(b.origButtonTag)) {
                p.setProperty("Tag." + b.buttonNumber, b.buttonTag);
            }
            if (b.buttonDisabledUser) {
                p.setProperty("Disabled." + b.buttonNumber, "true");
            }
            if (b.buttonHiddenUser) {
                p.setProperty("Hidden." + b.buttonNumber, "true");
            }
        }
        p.setProperty("Order", order.toString());
        // The whole file is rewritten, so keys of other buttons are not kept.
        try (OutputStream out = new FileOutputStream(profile)) {
            p.store(out, "Toolbar layout");
        } catch (IOException e) {
            log.error("Writing toolbar profile " + profile + " failed: " + e, e);
        }
    }

    /**
     * A missing or non-numeric value gives def; the value is not checked against the style range.
     */
    private static int intValue(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
